/*
 * Adapts AppViewModel.startSelectedSingleGame into a lambda that forwards the chosen GameId.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

internal fun startSelectedSingleGameRef(viewModel: AppViewModel): (GameId) -> Unit = { gameId -> viewModel.startSelectedSingleGame(gameId) }
