/*
 * Describes a board color palette as kotlinx.serialization data, with every color held as an
 * optional string.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a key missing from the input leaves that color null instead
 * of failing decoding; string values are kept as given, with no format check here.
 */
@Serializable
data class RemoteBoardPaletteManifest(
    val backgroundColor: String? = null,
    val backgroundAccentColor: String? = null,
    val lineColor: String? = null,
    val frameColor: String? = null,
    val labelColor: String? = null,
    val highContrastLabelColor: String? = null,
    val latestMoveMarkerLightColor: String? = null,
    val latestMoveMarkerDarkColor: String? = null,
    val latestMoveMarkerBorderColor: String? = null,
    val riverTextColor: String? = null,
    val infoCardColor: String? = null,
    val infoCardBorderColor: String? = null,
    val infoLabelColor: String? = null,
    val redPieceTextColor: String? = null,
    val blackPieceTextColor: String? = null,
)
