/*
 * Bundles one game's catalog entry: display text, availability flags, online room limits, board
 * art, and a formatter that turns a played move into a label.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.game.CellCoordinate

data class GameModule(
    val id: GameId,
    val title: String,
    val subtitle: String,
    val available: Boolean,
    val supportsSinglePlayer: Boolean,
    val supportsLocalMultiplayer: Boolean,
    val onlineRoomConfig: GameOnlineRoomConfig,
    val boardAssets: GameBoardAssets,
    val latestMoveFormatter: (CellCoordinate, CellCoordinate?, Int) -> String
) {
    /**
     * Delegates to the supplied formatter, so each module decides how the destination, optional
     * origin and flipped count read.
     */
    fun latestMoveLabel(
        move: CellCoordinate,
        from: CellCoordinate?,
        flippedCount: Int
    ): String = latestMoveFormatter(move, from, flippedCount)
}
