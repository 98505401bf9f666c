/*
 * Looks up game modules through GameCatalog definitions on every call; the list is rebuilt each
 * time it is read.
 */
package com.evvalin.reversi.games

object GameModules {
    val all: List<GameModule>
        get() = GameCatalog.all.map { it.module }

    fun current(): GameModule = GameCatalog.current().module

    fun byId(gameId: GameId): GameModule = GameCatalog.definition(gameId).module
}
