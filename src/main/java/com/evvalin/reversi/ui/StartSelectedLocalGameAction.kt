/*
 * Starts a local game by forwarding the chosen GameId unchanged to the view model's
 * startSelectedLocalGame method.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

class StartSelectedLocalGameAction(
    private val viewModel: AppViewModel,
) : (GameId) -> Unit {
    override fun invoke(gameId: GameId) {
        viewModel.startSelectedLocalGame(gameId)
    }
}
