/*
 * Registry of game definitions. current() picks the first available game in list order, and
 * definition() throws for an unknown id.
 */
package com.evvalin.reversi.games

object GameCatalog {
    val all: List<GameDefinition> = listOf(
        ReversiGameDefinition,
        GomokuGameDefinition,
        XiangqiGameDefinition,
    )
    private val definitionsById: Map<GameId, GameDefinition> = all.associateBy { it.module.id }

    fun current(): GameDefinition = all.first { it.module.available }

    fun definition(gameId: GameId): GameDefinition =
        definitionsById.getValue(gameId)
}
