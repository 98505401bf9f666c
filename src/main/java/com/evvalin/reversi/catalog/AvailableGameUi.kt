/*
 * Holds everything the catalog needs to show and launch one game as a single immutable value.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameOnlineRoomConfig

/**
 * As a data class, it compares, hashes and copies over every constructor property, so a change to
 * one key can be made with copy and the rest kept. Unless set, serverGameId is the name of gameId,
 * and the optional text, manifest and protocol fields are null. Most template keys default to
 * "DEFAULT", but moreActionsTemplateKey, roomStagePolicyKey and officialRoomPolicyKey default to
 * "STANDARD". The entry modes default to four, led by QUICK_START, which is also the default mode.
 * The AI difficulties default to every AiDifficulty constant in declaration order, with NORMAL as
 * the default.
 */
data class AvailableGameUi(
    val gameId: GameId,
    val serverGameId: String = gameId.name,
    val clientCapabilityId: String,
    val title: String,
    val subtitle: String,
    val frameworkType: RemoteGameFrameworkType,
    val supportsSinglePlayer: Boolean,
    val supportsLocalMultiplayer: Boolean,
    val supportsSpectating: Boolean,
    val supportsReview: Boolean,
    val sortOrder: Int,
    val minimumProtocolVersion: Int? = null,
    val rulesVersion: String,
    val layoutVersion: String,
    val onlineRoomConfig: GameOnlineRoomConfig,
    val homeBadge: String? = null,
    val homeDescription: String? = null,
    val announcement: String? = null,
    val boardLayout: RemoteBoardLayoutManifest? = null,
    val roomLabels: RemoteRoomLabelManifest? = null,
    val gameLobbyTemplateKey: String = "DEFAULT",
    val gameLobbySections: List<RemoteGameLobbySectionManifest> = emptyList(),
    val roomCopyTemplateKey: String = "DEFAULT",
    val roomLobbyTemplateKey: String = "DEFAULT",
    val publicRoomCardTemplateKey: String = "DEFAULT",
    val statusBarTemplateKey: String = "DEFAULT",
    val resultTemplateKey: String = "DEFAULT",
    val reviewTemplateKey: String = "DEFAULT",
    val moreActionsTemplateKey: String = "STANDARD",
    val ttsTemplateKey: String = "DEFAULT",
    val defaultEntryMode: String = "QUICK_START",
    val supportedEntryModes: List<String> = listOf("QUICK_START", "OFFICIAL_ROOM", "CREATE_ROOM", "JOIN_ROOM"),
    val createRoomFormKey: String = "DEFAULT",
    val joinFlowTemplateKey: String = "DEFAULT",
    val spectateFlowTemplateKey: String = "DEFAULT",
    val quickStartTemplateKey: String = "DEFAULT",
    val officialRoomPoolKey: String = "DEFAULT",
    val publicRoomCardStrategyKey: String = "DEFAULT",
    val resumeFlowTemplateKey: String = "DEFAULT",
    val roomStagePolicyKey: String = "STANDARD",
    val actionListTemplateKey: String = "DEFAULT",
    val officialRoomPolicyKey: String = "STANDARD",
    val defaultAiDifficulty: AiDifficulty = AiDifficulty.NORMAL,
    val supportedAiDifficulties: List<AiDifficulty> = AiDifficulty.entries
)
