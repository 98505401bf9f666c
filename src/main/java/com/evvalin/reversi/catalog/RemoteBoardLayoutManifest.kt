/*
 * Holds board display settings decoded with kotlinx.serialization; each field has a default, so a
 * payload that omits it decodes as true, "classic" or null.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Absent palette and metrics stay null rather than becoming empty objects.
 */
@Serializable
data class RemoteBoardLayoutManifest(
    val showCoordinates: Boolean = true,
    val showStarPoints: Boolean = true,
    val showRiverLabel: Boolean = true,
    val showLatestMoveMarker: Boolean = true,
    val showLegalMoveHints: Boolean = true,
    val themeKey: String = "classic",
    val palette: RemoteBoardPaletteManifest? = null,
    val metrics: RemoteBoardMetricsManifest? = null
)
