/*
 * Fixed sizes, colours, ratios and alphas for drawing the Xiangqi board, held as properties of a
 * single object.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Xiangqi board's drawing values, read by EvvaLinApp's board.
 */
internal object XiangqiBoardUiDefaults {
    val boardPadding = 0.dp
    val boardFrameWidth = 1.8.dp
    val gridLineWidth = 2.dp
    val palaceLineWidth = 2.dp
    val riverTextSize = 24.sp
    /**
     * Colours are 0xAARRGGBB, and the leading FF makes each one fully opaque.
     */
    val riverTextColor = Color(0xFFD32F2F)
    val pieceBorderWidth = 1.6.dp
    /**
     * A fraction rather than a dp size; for example, 0.85 times a 40 dp length gives 34 dp.
     */
    const val pieceDiameterRatio = 0.85f
    /**
     * Alpha runs from 0 to 1, so 0.003 leaves the texture almost invisible.
     */
    const val boardTextureAlpha = 0.003f
    const val pieceShadowAlpha = 0.05f
    val boardBackgroundColor = Color(0xFFD2B48C)
    val boardBackgroundAccent = Color(0xFFE2C8A6)
    val boardLineColor = Color(0xFFA0522D)
    val boardFrameColor = Color(0xFF8B4513)
    val infoCardColor = Color(0xFFF7E9D6)
    val infoCardBorder = Color(0xFFD5B38E)
    val infoLabelColor = Color(0xFF8A5A33)
    val redPieceTextColor = Color(0xFFD32F2F)
    val blackPieceTextColor = Color(0xFF111111)
}
