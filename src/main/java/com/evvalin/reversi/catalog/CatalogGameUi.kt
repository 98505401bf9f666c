/*
 * Immutable value for one catalog game on screen: its ids, titles, framework type, supported play
 * modes, sort order, optional home-screen text, and lobby layout with entry modes.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.games.GameId

data class CatalogGameUi(
    val serverGameId: String,
    val nativeGameId: GameId? = null,
    val clientCapabilityId: String,
    val title: String,
    val subtitle: String,
    val frameworkType: RemoteGameFrameworkType,
    val supportsSinglePlayer: Boolean,
    val supportsOnlineRoom: Boolean,
    val supportsSpectating: Boolean,
    val supportsReview: Boolean,
    val sortOrder: Int,
    val homeBadge: String? = null,
    val homeDescription: String? = null,
    val announcement: String? = null,
    val gameLobbyTemplateKey: String = "DEFAULT",
    val gameLobbySections: List<RemoteGameLobbySectionManifest> = emptyList(),
    val defaultEntryMode: String = "QUICK_START",
    val supportedEntryModes: List<String> = emptyList(),
    val isNativeSupported: Boolean
)
