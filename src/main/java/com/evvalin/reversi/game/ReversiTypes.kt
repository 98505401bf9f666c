/*
 * Names the nested row lists of nullable pieces, where null is an empty cell.
 */
package com.evvalin.reversi.game

typealias BoardGrid = List<List<BoardPiece?>>
