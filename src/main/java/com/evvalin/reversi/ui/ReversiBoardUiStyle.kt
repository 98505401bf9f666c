/*
 * Bundles four Compose colors; being private, it is visible only in this file.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.graphics.Color

private data class ReversiBoardUiStyle(
    val backgroundColor: Color,
    val backgroundAccent: Color,
    val lineColor: Color,
    val frameColor: Color,
)
