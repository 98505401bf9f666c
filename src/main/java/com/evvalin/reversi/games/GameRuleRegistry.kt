/*
 * Resolves a game's rules from its GameCatalog definition by its identifier.
 */
package com.evvalin.reversi.games

object GameRuleRegistry {
    fun from(gameId: GameId): GameRules = GameCatalog.definition(gameId).rules
}
