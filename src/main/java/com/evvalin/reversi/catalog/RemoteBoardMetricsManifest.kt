/*
 * Holds optional board and piece drawing metrics decoded with kotlinx.serialization; every
 * property defaults to null, so input that omits a key still decodes and leaves that metric null.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Ratio and alpha values get no range checks here, so any Float in the input is kept as given.
 */
@Serializable
data class RemoteBoardMetricsManifest(
    val boardFrameWidthDp: Float? = null,
    val gridLineWidthDp: Float? = null,
    val palaceLineWidthDp: Float? = null,
    val riverTextSizeSp: Float? = null,
    val labelTextSizeSp: Float? = null,
    val pieceBorderWidthDp: Float? = null,
    val pieceDiameterRatio: Float? = null,
    val pieceShadowAlpha: Float? = null,
    val boardTextureAlpha: Float? = null,
    val centerStarPointRadiusRatio: Float? = null,
    val cornerStarPointRadiusRatio: Float? = null,
    val coordinateGutterRatio: Float? = null
)
