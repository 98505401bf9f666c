/*
 * Pairs the disc colour that owns a piece with its kind.
 */
package com.evvalin.reversi.game

data class BoardPiece(
    val owner: Disc,
    val kind: PieceKind,
)
