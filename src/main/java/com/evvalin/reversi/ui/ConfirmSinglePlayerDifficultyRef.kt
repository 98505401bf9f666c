/*
 * Adapts AppViewModel.confirmSinglePlayerDifficulty into a lambda taking the chosen AiDifficulty.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.AiDifficulty

internal fun confirmSinglePlayerDifficultyRef(viewModel: AppViewModel): (AiDifficulty) -> Unit = { difficulty -> viewModel.confirmSinglePlayerDifficulty(difficulty) }
