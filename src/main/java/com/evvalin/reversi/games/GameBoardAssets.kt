/*
 * Drawables for board cells. cellDrawableRes lets high contrast take precedence, and a missing
 * hint drawable falls back to the plain cell of the same contrast.
 */
package com.evvalin.reversi.games

import androidx.annotation.DrawableRes

data class GameBoardAssets(
    @DrawableRes val normalCellDrawableRes: Int,
    @DrawableRes val highContrastCellDrawableRes: Int,
    @DrawableRes val legalHintCellDrawableRes: Int? = null,
    @DrawableRes val legalHintHighContrastCellDrawableRes: Int? = null,
    val latestMoveOutlineColorArgb: Long,
) {
    @DrawableRes
    fun cellDrawableRes(highContrast: Boolean, showLegalHint: Boolean): Int = when {
        // For example, with both flags set and no high-contrast hint drawable, this yields
        // highContrastCellDrawableRes.
        highContrast && showLegalHint -> legalHintHighContrastCellDrawableRes ?: highContrastCellDrawableRes
        highContrast -> highContrastCellDrawableRes
        showLegalHint -> legalHintCellDrawableRes ?: normalCellDrawableRes
        else -> normalCellDrawableRes
    }
}
