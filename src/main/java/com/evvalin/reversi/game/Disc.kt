/*
 * Cell contents, either empty or one of the two player colours.
 */
package com.evvalin.reversi.game

enum class Disc {
    EMPTY,
    BLACK,
    WHITE,
}
