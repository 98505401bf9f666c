/*
 * Describes what this client supports; sent as query parameters on catalog requests.
 */
package com.evvalin.reversi.catalog

data class ClientCatalogCapabilities(
    val frameworkTypes: Set<RemoteGameFrameworkType>,
    val capabilityIds: Set<String>,
    val clientVersion: String,
    val protocolVersion: Int,
)
