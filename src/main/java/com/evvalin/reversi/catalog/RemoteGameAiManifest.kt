/*
 * Holds a remote catalog's AI difficulty settings, falling back to NORMAL and three levels when
 * fields are absent.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameAiManifest(
    val defaultDifficulty: String = "NORMAL",
    val supportedDifficulties: List<String> = listOf("EASY", "NORMAL", "HARD"),
)
