/*
 * Pairs a game's module metadata with its rules for the catalog.
 */
package com.evvalin.reversi.games

interface GameDefinition {
    val module: GameModule
    val rules: GameRules
}
