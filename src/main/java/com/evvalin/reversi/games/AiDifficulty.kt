/*
 * Difficulty levels for the AI; title looks up its string resource through AppText on every read.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

enum class AiDifficulty(private val titleResId: Int) {
    EASY(R.string.ai_difficulty_easy),
    NORMAL(R.string.ai_difficulty_normal),
    HARD(R.string.ai_difficulty_hard),
    MASTER(R.string.ai_difficulty_master);

    val title: String
        get() = AppText.string(titleResId)
}
