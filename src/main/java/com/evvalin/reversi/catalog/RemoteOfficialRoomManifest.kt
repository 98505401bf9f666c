/*
 * Describes one official room as decoded from a serialized manifest; every field except room name
 * and owner name takes its default when absent.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Visibility, pool and policy keys are plain strings, so any value decodes and nothing here checks
 * it.
 */
@Serializable
data class RemoteOfficialRoomManifest(
    val roomName: String,
    val ownerDisplayName: String,
    val visibility: String = "PUBLIC",
    val allowSpectators: Boolean = true,
    val resident: Boolean = true,
    val poolKey: String = "DEFAULT",
    val groupLabel: String? = null,
    val entryTemplateKey: String = "DEFAULT",
    val autoStartPolicyKey: String = "MANUAL_READY",
    val approvalPolicyKey: String = "OWNER_APPROVAL",
    val recoveryPolicyKey: String = "SNAPSHOT",
)
