/*
 * Holds one immutable snapshot of the app's screen state: route, permission status, game catalog,
 * active game, settings, local multiplayer, dialog fields and pending speech, sound and haptic
 * output. As a data class it gets copy, so one field can change while the rest carry over. A fresh
 * instance starts on the permissions route, with the local fallback catalog filled in and
 * gameCatalogLoading true.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.catalog.AvailableGameUi
import com.evvalin.reversi.catalog.CatalogGameUi
import com.evvalin.reversi.catalog.CatalogHomeUi
import com.evvalin.reversi.catalog.GameCatalogResolver
import com.evvalin.reversi.catalog.GameCatalogSource
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules

/**
 * Defaults are evaluated on each construction that omits them, so the GameCatalogResolver calls,
 * GameModules.current() and AppText.string run then, not once. Equality is by value, so a state
 * repeating the same speechMessage, soundEffect or hapticEffect equals the old one unless its
 * sequence counter differs.
 */
data class AppUiState(
    val route: AppRoute = AppRoute.PERMISSIONS,
    val allPermissionsGranted: Boolean = false,
    val requiredPermissions: List<String> = emptyList(),
    val catalogGames: List<CatalogGameUi> = GameCatalogResolver.localFallbackCatalogGames(),
    val availableGames: List<AvailableGameUi> = GameCatalogResolver.localFallbackGames(),
    val catalogHome: CatalogHomeUi = GameCatalogResolver.localHomeConfig(),
    val gameCatalogSource: GameCatalogSource = GameCatalogSource.LOCAL_FALLBACK,
    val gameCatalogLoading: Boolean = true,
    val gameCatalogError: String? = null,
    val gameManifestError: String? = null,
    val game: GameUiState = GameUiState(),
    val hasSavedGame: Boolean = false,
    val hasSavedLocalMatch: Boolean = false,
    val currentGameId: GameId = GameModules.current().id,
    val pendingSinglePlayerGameId: GameId? = null,
    val reviewReturnRoute: AppRoute = AppRoute.HOME,
    val preferences: SettingsUiState = SettingsUiState(),
    val localMultiplayer: LocalMultiplayerUiState = LocalMultiplayerUiState(),
    val showNicknameDialog: Boolean = false,
    val nicknameDialogTitle: String = AppText.string(R.string.lit_appviewmodel_003),
    val nicknameDialogReason: String? = null,
    val nicknameDialogError: String? = null,
    val nicknameDialogConfirmText: String = AppText.string(R.string.lit_appviewmodel_004),
    val showRoomJoinChoiceDialog: Boolean = false,
    val roomJoinChoiceLabel: String? = null,
    val speechMessage: String = "",
    val speechInterrupt: Boolean = false,
    val speechSequence: Int = 0,
    val soundEffect: SoundEffect? = null,
    val soundSequence: Int = 0,
    val hapticEffect: HapticEffect? = null,
    val hapticSequence: Int = 0
)
