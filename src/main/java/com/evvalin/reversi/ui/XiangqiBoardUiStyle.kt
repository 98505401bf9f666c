/*
 * Bundles the widths, text size, colors, ratio and alpha values for drawing a board and its pieces
 * into one immutable value with no logic of its own.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class, styles with equal fields compare equal, and copy() makes a variant that changes
 * only the named fields.
 */
internal data class XiangqiBoardUiStyle(
    val boardFrameWidth: Dp,
    val gridLineWidth: Dp,
    val palaceLineWidth: Dp,
    val riverTextSize: TextUnit,
    val riverTextColor: Color,
    val pieceDiameterRatio: Float,
    val pieceBorderWidth: Dp,
    val pieceShadowAlpha: Float,
    val boardTextureAlpha: Float,
    val backgroundColor: Color,
    val backgroundAccent: Color,
    val lineColor: Color,
    val frameColor: Color,
    val infoCardColor: Color,
    val infoCardBorder: Color,
    val infoLabelColor: Color,
    val redPieceTextColor: Color,
    val blackPieceTextColor: Color
)
