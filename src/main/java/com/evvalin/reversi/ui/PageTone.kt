/*
 * An enum with three constants that sort pages into a default tone or one of two game-specific
 * tones.
 */
package com.evvalin.reversi.ui

// 页面色调分类。
internal enum class PageTone {
    DEFAULT,
    GOMOKU,
    XIANGQI
}
