/*
 * Holds fixed drawing settings for a Gomoku board: fully opaque 0xAARRGGBB colors, dp line widths
 * and padding, an sp label size, and unitless ratios.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object GomokuBoardUiDefaults {

    val boardPadding = 0.dp

    val boardBackgroundColor = Color(0xFFD2B48C)
    val boardBackgroundAccent = Color(0xFFE2C8A6)
    val boardLineColor = Color(0xFFA0522D)
    val boardFrameColor = Color(0xFF8B4513)

    val boardFrameWidth = 1.2.dp
    val gridLineWidth = 1.3.dp
    val labelColor = Color(0xFF6A3410)
    val labelTextSize = 12.sp

    val latestMoveMarkerLight = Color(0xFFFDF4E5)
    val latestMoveMarkerDark = Color(0xFF7A2E11)
    val latestMoveMarkerBorder = Color(0xFFB45309)

    val highContrastLabelColor = Color(0xFFFFF5CF)

    /**
     * Only these Float ratios can be const, because Dp, Sp and Color are value classes rather than
     * primitives, so the other settings must stay val.
     */
    const val coordinateGutterRatio: Float = 0.82f
    const val centerStarPointRadiusRatio: Float = 0.105f
    const val cornerStarPointRadiusRatio: Float = 0.082f
}
