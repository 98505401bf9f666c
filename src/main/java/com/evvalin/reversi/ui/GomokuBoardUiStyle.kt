/*
 * Groups the settings for drawing a Gomoku board: colors, Dp stroke widths, label text size, and
 * Float ratios for star points and the coordinate gutter.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Light and dark latest-move marker colors are held separately, with one shared border color.
 */
private data class GomokuBoardUiStyle(
    val backgroundColor: Color,
    val backgroundAccent: Color,
    val lineColor: Color,
    val frameColor: Color,
    val boardFrameWidth: Dp,
    val gridLineWidth: Dp,
    val centerStarPointRadiusRatio: Float,
    val cornerStarPointRadiusRatio: Float,
    val labelColor: Color,
    val highContrastLabelColor: Color,
    val labelTextSize: TextUnit,
    val coordinateGutterRatio: Float,
    val latestMoveMarkerLight: Color,
    val latestMoveMarkerDark: Color,
    val latestMoveMarkerBorder: Color,
)
