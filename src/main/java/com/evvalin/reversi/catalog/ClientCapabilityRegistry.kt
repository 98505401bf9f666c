/*
 * Builds the capabilities this client reports: only the BOARD framework, plus one ID per game
 * module name and the board-shell ID, with duplicates removed by the set.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.games.GameModules

object ClientCapabilityRegistry {
    const val BOARD_SHELL_CAPABILITY_ID = "BOARD_SHELL_V1"

    fun current(): ClientCatalogCapabilities = ClientCatalogCapabilities(
        frameworkTypes = setOf(RemoteGameFrameworkType.BOARD),
        capabilityIds = (GameModules.all.map { it.id.name } + BOARD_SHELL_CAPABILITY_ID).toSet(),
        clientVersion = "0.1.0",
        protocolVersion = 1,
    )
}
