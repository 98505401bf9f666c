/*
 * Turns the server's game catalog manifest into the UI models the app shows, and builds a local
 * fallback catalog when no manifest is used. Remote entries pass through the same gate of checks:
 * status, framework type, client version and protocol version, all read from the capability
 * registry. The resolve path then needs a registered local game module and produces playable
 * AvailableGameUi items. The catalog path keeps entries the device can't run natively and flags
 * them instead. Blank or missing presentation, entry and operations keys fall back to fixed
 * defaults, so downstream code always gets a non-null key.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameOnlineRoomConfig
import com.evvalin.reversi.ui.GomokuBoardUiDefaults
import com.evvalin.reversi.ui.XiangqiBoardUiDefaults

object GameCatalogResolver {
    /**
     * Rules version, layout version and minimum protocol version for a bundled game, used only
     * when the local fallback list is built.
     */
    private data class LocalRuntimeMetadata(
        val rulesVersion: String,
        val layoutVersion: String,
        val minimumProtocolVersion: Int,
    )

    /**
     * The getter calls ClientCapabilityRegistry.current() on every access and does not cache the
     * value, so each check in resolveEntry and resolveCatalogEntry reads the registry again.
     */
    private val capabilities: ClientCatalogCapabilities
        get() = ClientCapabilityRegistry.current()

    /**
     * The when is exhaustive over GameId, so adding a GameId value breaks compilation here until
     * it gets its own metadata.
     */
    private fun localRuntimeMetadata(gameId: GameId): LocalRuntimeMetadata = when (gameId) {
        GameId.REVERSI -> LocalRuntimeMetadata(
            rulesVersion = "reversi-1",
            layoutVersion = "board-1",
            minimumProtocolVersion = 1,
        )

        GameId.GOMOKU -> LocalRuntimeMetadata(
            rulesVersion = "gomoku-1",
            layoutVersion = "board-1",
            minimumProtocolVersion = 1,
        )

        GameId.XIANGQI -> LocalRuntimeMetadata(
            rulesVersion = "",
            layoutVersion = "board-1",
            minimumProtocolVersion = 1,
        )
    }

    /**
     * Builds one playable entry per module whose available flag is set, keeping the order of
     * GameModules.all, with fixed capability flags and template keys instead of server values.
     */
    fun localFallbackGames(): List<AvailableGameUi> = GameModules.all
        .filter { it.available }
        .mapIndexed { index, module ->
            val runtimeMetadata = localRuntimeMetadata(module.id)
            AvailableGameUi(
                gameId = module.id,
                serverGameId = module.id.name,
                clientCapabilityId = module.id.name,
                title = module.title,
                subtitle = module.subtitle,
                frameworkType = RemoteGameFrameworkType.BOARD,
                supportsSinglePlayer = module.supportsSinglePlayer,
                supportsLocalMultiplayer = module.supportsLocalMultiplayer,
                supportsSpectating = true,
                supportsReview = true,
                sortOrder = index * 10,
                minimumProtocolVersion = runtimeMetadata.minimumProtocolVersion,
                rulesVersion = runtimeMetadata.rulesVersion,
                layoutVersion = runtimeMetadata.layoutVersion,
                onlineRoomConfig = module.onlineRoomConfig,
                homeDescription = module.subtitle,
                boardLayout = localFallbackBoardLayout(module.id),
                roomLabels = null,
                gameLobbyTemplateKey = "DEFAULT",
                gameLobbySections = emptyList(),
                roomCopyTemplateKey = "DEFAULT",
                roomLobbyTemplateKey = "DEFAULT",
                publicRoomCardTemplateKey = "DEFAULT",
                statusBarTemplateKey = "DEFAULT",
                resultTemplateKey = "DEFAULT",
                reviewTemplateKey = "DEFAULT",
                moreActionsTemplateKey = "STANDARD",
                ttsTemplateKey = "DEFAULT",
                defaultEntryMode = "QUICK_START",
                supportedEntryModes = listOf(
                    "QUICK_START",
                    "CREATE_ROOM",
                    "JOIN_ROOM",
                ),
                createRoomFormKey = "DEFAULT",
                joinFlowTemplateKey = "DEFAULT",
                spectateFlowTemplateKey = "DEFAULT",
                quickStartTemplateKey = "DEFAULT",
                officialRoomPoolKey = "DEFAULT",
                publicRoomCardStrategyKey = "DEFAULT",
                resumeFlowTemplateKey = "DEFAULT",
                roomStagePolicyKey = "STANDARD",
                actionListTemplateKey = "DEFAULT",
                officialRoomPolicyKey = "STANDARD",
            )
        }

    /**
     * Board styling for local entries: Reversi gets only a palette, while Gomoku and Xiangqi also
     * get metrics, some taken from their UI defaults objects.
     */
    private fun localFallbackBoardLayout(gameId: GameId): RemoteBoardLayoutManifest = when (gameId) {
        GameId.REVERSI -> RemoteBoardLayoutManifest(
            palette = RemoteBoardPaletteManifest(
                backgroundColor = "",
                backgroundAccentColor = "",
                lineColor = "",
                frameColor = "",
            ),
        )

        GameId.GOMOKU -> RemoteBoardLayoutManifest(
            palette = RemoteBoardPaletteManifest(
                backgroundColor = "",
                backgroundAccentColor = "",
                lineColor = "",
                frameColor = "",
                labelColor = "",
                highContrastLabelColor = "",
                latestMoveMarkerLightColor = "",
                latestMoveMarkerDarkColor = "",
                latestMoveMarkerBorderColor = "",
            ),
            metrics = RemoteBoardMetricsManifest(
                boardFrameWidthDp = 1.2f,
                gridLineWidthDp = 1.3f,
                labelTextSizeSp = 12f,
                centerStarPointRadiusRatio = GomokuBoardUiDefaults.centerStarPointRadiusRatio,
                cornerStarPointRadiusRatio = GomokuBoardUiDefaults.cornerStarPointRadiusRatio,
                coordinateGutterRatio = GomokuBoardUiDefaults.coordinateGutterRatio,
            ),
        )

        GameId.XIANGQI -> RemoteBoardLayoutManifest(
            palette = RemoteBoardPaletteManifest(
                backgroundColor = "",
                backgroundAccentColor = "",
                lineColor = "",
                frameColor = "",
                blackPieceTextColor = "",
                redPieceTextColor = "",
                infoCardColor = "",
                infoCardBorderColor = "",
                infoLabelColor = "",
                riverTextColor = "",
            ),
            metrics = RemoteBoardMetricsManifest(
                boardFrameWidthDp = 1.8f,
                gridLineWidthDp = 2.0f,
                palaceLineWidthDp = 2f,
                riverTextSizeSp = 24f,
                pieceBorderWidthDp = 1.6f,
                pieceDiameterRatio = XiangqiBoardUiDefaults.pieceDiameterRatio,
                pieceShadowAlpha = XiangqiBoardUiDefaults.pieceShadowAlpha,
                boardTextureAlpha = XiangqiBoardUiDefaults.boardTextureAlpha,
            ),
        )
    }

    /**
     * Derives catalog cards from localFallbackGames, so the two local lists always share order,
     * ids and entry modes.
     */
    fun localFallbackCatalogGames(): List<CatalogGameUi> = localFallbackGames().map { game ->
        CatalogGameUi(
            serverGameId = game.serverGameId,
            nativeGameId = game.gameId,
            clientCapabilityId = game.clientCapabilityId,
            title = game.title,
            subtitle = game.subtitle,
            frameworkType = game.frameworkType,
            supportsSinglePlayer = game.supportsSinglePlayer,
            supportsOnlineRoom = game.supportsLocalMultiplayer,
            supportsSpectating = game.supportsSpectating,
            supportsReview = game.supportsReview,
            sortOrder = game.sortOrder,
            homeBadge = game.homeBadge,
            homeDescription = game.homeDescription,
            announcement = game.announcement,
            gameLobbyTemplateKey = game.gameLobbyTemplateKey,
            gameLobbySections = game.gameLobbySections,
            defaultEntryMode = game.defaultEntryMode,
            supportedEntryModes = game.supportedEntryModes,
            isNativeSupported = true,
        )
    }

    fun localHomeConfig(): CatalogHomeUi = CatalogHomeUi(
        title = "",
        subtitle = "本地能力已就绪，可继续单机或联机对局",
    )

    /**
     * Normalises the home section of the manifest: game ids are trimmed and upper-cased, and
     * blanks are dropped. For example, [" gomoku ", ""] becomes ["GOMOKU"].
     */
    fun resolveHomeConfig(manifest: RemoteGameCatalogManifest): CatalogHomeUi = CatalogHomeUi(
        title = manifest.platform.home.title.ifBlank { "" },
        subtitle = manifest.platform.home.subtitle.ifBlank { "服务端驱动游戏大厅" },
        announcement = manifest.platform.home.announcement?.trim()?.takeIf { it.isNotBlank() },
        featuredGameIds = manifest.platform.home.featuredGameIds
            .map { gameId -> gameId.trim().uppercase() }
            .filter { gameId -> gameId.isNotBlank() },
        sectionTemplateKey = manifest.platform.home.sectionTemplateKey
            .trim()
            .uppercase()
            .takeIf { it.isNotBlank() }
            ?: "DEFAULT",
        sections = manifest.platform.home.sections.map { section ->
            CatalogHomeSectionUi(
                sectionId = section.sectionId.trim().uppercase(),
                title = section.title?.trim()?.takeIf { it.isNotBlank() },
                templateKey = section.templateKey.trim().uppercase().takeIf { it.isNotBlank() }
                    ?: "DEFAULT",
                gameIds = section.gameIds
                    .map { gameId -> gameId.trim().uppercase() }
                    .filter { gameId -> gameId.isNotBlank() },
            )
        },
    )

    /**
     * Entries are sorted by sortOrder, with gameId breaking ties. Entries rejected by
     * resolveCatalogEntry are removed after sorting, so the remaining order is kept.
     */
    fun resolveCatalog(manifest: RemoteGameCatalogManifest): List<CatalogGameUi> = manifest.games
        .sortedWith(compareBy<RemoteGameCatalogEntry> { it.sortOrder }.thenBy { it.gameId })
        .mapNotNull { resolveCatalogEntry(it) }

    /**
     * Same ordering as resolveCatalog, but uses the stricter resolveEntry, so only games with a
     * local module and a matching capability id remain.
     */
    fun resolve(manifest: RemoteGameCatalogManifest): List<AvailableGameUi> = manifest.games
        .sortedWith(compareBy<RemoteGameCatalogEntry> { it.sortOrder }.thenBy { it.gameId })
        .mapNotNull { resolveEntry(it) }

    /**
     * Resolves a single game manifest and returns null when resolveEntry rejects it.
     */
    fun resolve(manifest: RemoteGameManifest): AvailableGameUi? = resolveEntry(manifest.game)

    /**
     * Decides whether a server game appears in the catalog. Games the client can't run natively
     * are still listed, with isNativeSupported set to false.
     */
    private fun resolveCatalogEntry(entry: RemoteGameCatalogEntry): CatalogGameUi? {
        // The first four checks reject the entry outright. Status, framework, client version and
        // protocol must all pass before any id lookup.
        if (entry.status == RemoteGameStatus.DISABLED) return null
        if (entry.frameworkType !in capabilities.frameworkTypes) return null
        if (!isClientVersionSupported(entry.minimumClientVersion, capabilities.clientVersion)) return null
        if (!isProtocolVersionSupported(entry.minimumProtocolVersion, capabilities.protocolVersion)) return null

        // The enum lookup tries clientCapabilityId first and falls back to the server gameId.
        // valueOf is case-sensitive and throws on an unknown name, which runCatching turns into
        // null.
        val gameId = runCatching { GameId.valueOf(entry.clientCapabilityId) }.getOrNull()
            ?: runCatching { GameId.valueOf(entry.gameId) }.getOrNull()
        val module = gameId?.let { targetGameId -> GameModules.all.firstOrNull { it.id == targetGameId } }
        // Native support needs both a registered module and the capability id listed in the
        // registry.
        val capabilitySupported = module != null && entry.clientCapabilityId in capabilities.capabilityIds
        return CatalogGameUi(
            serverGameId = entry.gameId,
            nativeGameId = gameId?.takeIf { module != null },
            clientCapabilityId = entry.clientCapabilityId,
            title = entry.title.ifBlank { module?.title ?: entry.gameId },
            subtitle = entry.subtitle.ifBlank { module?.subtitle ?: "" },
            frameworkType = entry.frameworkType,
            supportsSinglePlayer = entry.supportsSinglePlayer,
            supportsOnlineRoom = entry.supportsOnlineRoom,
            supportsSpectating = entry.supportsSpectating,
            supportsReview = entry.supportsReview,
            sortOrder = entry.sortOrder,
            homeBadge = entry.presentation?.homeBadge?.trim()?.takeIf { it.isNotBlank() },
            homeDescription = entry.presentation?.homeDescription?.trim()?.takeIf { it.isNotBlank() }
                ?: entry.subtitle.takeIf { it.isNotBlank() }
                ?: module?.subtitle.orEmpty(),
            announcement = entry.presentation?.announcement?.trim()?.takeIf { it.isNotBlank() },
            gameLobbyTemplateKey = entry.presentation?.gameLobbyTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            gameLobbySections = entry.presentation?.gameLobbySections.orEmpty(),
            defaultEntryMode = entry.entry?.defaultEntryMode
                ?.trim()
                ?.uppercase()
                ?.takeIf { it.isNotBlank() }
                ?: "QUICK_START",
            supportedEntryModes = entry.entry?.supportedEntryModes
                ?.map { it.trim().uppercase() }
                ?.filter { mode -> mode.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(
                    "QUICK_START",
                    "OFFICIAL_ROOM",
                    "CREATE_ROOM",
                    "JOIN_ROOM",
                ),
            isNativeSupported = capabilitySupported,
        )
    }

    /**
     * Produces a playable game only when the entry passes every gate. Unlike resolveCatalogEntry,
     * the capability id must be registered, and it alone must name a GameId.
     */
    private fun resolveEntry(entry: RemoteGameCatalogEntry): AvailableGameUi? {
        if (entry.status == RemoteGameStatus.DISABLED) return null
        if (entry.frameworkType !in capabilities.frameworkTypes) return null
        // This capability check runs before the version checks, so an unregistered id returns null
        // even if the versions would fail as well.
        if (entry.clientCapabilityId !in capabilities.capabilityIds) return null
        if (!isClientVersionSupported(entry.minimumClientVersion, capabilities.clientVersion)) return null
        if (!isProtocolVersionSupported(entry.minimumProtocolVersion, capabilities.protocolVersion)) return null

        val gameId = runCatching { GameId.valueOf(entry.clientCapabilityId) }.getOrNull() ?: return null
        val module = GameModules.all.firstOrNull { it.id == gameId } ?: return null
        // Parses the server difficulty names case-insensitively, drops unknown names and
        // duplicates, and uses every AiDifficulty when nothing valid remains. For example,
        // ["hard", " easy ", "bogus", "HARD"] becomes [HARD, EASY].
        val supportedDifficulties = entry.ai?.supportedDifficulties
            .orEmpty()
            .mapNotNull { difficulty -> runCatching { AiDifficulty.valueOf(difficulty.trim().uppercase()) }.getOrNull() }
            .distinct()
            .ifEmpty { AiDifficulty.entries }
        // The server default counts only if it is in the supported list; otherwise the first
        // supported value is used. With the list above, a default of "normal" resolves to HARD.
        // NORMAL is the fallback when the supported list is empty.
        val defaultDifficulty = entry.ai?.defaultDifficulty
            ?.let { difficulty -> runCatching { AiDifficulty.valueOf(difficulty.trim().uppercase()) }.getOrNull() }
            ?.takeIf { supportedDifficulties.contains(it) }
            ?: supportedDifficulties.firstOrNull()
            ?: AiDifficulty.NORMAL
        return AvailableGameUi(
            gameId = gameId,
            serverGameId = entry.gameId,
            clientCapabilityId = entry.clientCapabilityId,
            title = entry.title.ifBlank { module.title },
            subtitle = entry.subtitle.ifBlank { module.subtitle },
            frameworkType = entry.frameworkType,
            supportsSinglePlayer = entry.supportsSinglePlayer && module.supportsSinglePlayer,
            supportsLocalMultiplayer = entry.supportsOnlineRoom && module.supportsLocalMultiplayer,
            supportsSpectating = entry.supportsSpectating,
            supportsReview = entry.supportsReview,
            sortOrder = entry.sortOrder,
            minimumProtocolVersion = entry.minimumProtocolVersion,
            rulesVersion = entry.rulesVersion,
            layoutVersion = entry.layoutVersion,
            onlineRoomConfig = GameOnlineRoomConfig(
                minCapacity = entry.room.minCapacity,
                maxCapacity = entry.room.maxCapacity,
                defaultCapacity = entry.room.defaultCapacity,
                minRequiredPlayers = entry.room.minRequiredPlayers,
                maxRequiredPlayers = entry.room.maxRequiredPlayers,
                defaultRequiredPlayers = entry.room.defaultRequiredPlayers,
                allowSpectators = entry.room.allowSpectators,
            ),
            homeBadge = entry.presentation?.homeBadge?.trim()?.takeIf { it.isNotBlank() },
            homeDescription = entry.presentation?.homeDescription?.trim()?.takeIf { it.isNotBlank() }
                ?: entry.subtitle.takeIf { it.isNotBlank() }
                ?: module.subtitle,
            announcement = entry.presentation?.announcement?.trim()?.takeIf { it.isNotBlank() },
            boardLayout = entry.presentation?.boardLayout,
            roomLabels = entry.presentation?.roomLabels,
            gameLobbyTemplateKey = entry.presentation?.gameLobbyTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            gameLobbySections = entry.presentation?.gameLobbySections.orEmpty(),
            roomCopyTemplateKey = entry.presentation?.roomCopyTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            roomLobbyTemplateKey = entry.presentation?.roomLobbyTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            publicRoomCardTemplateKey = entry.presentation?.publicRoomCardTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            statusBarTemplateKey = entry.presentation?.statusBarTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            resultTemplateKey = entry.presentation?.resultTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            reviewTemplateKey = entry.presentation?.reviewTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            moreActionsTemplateKey = entry.presentation?.moreActionsTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "STANDARD",
            ttsTemplateKey = entry.presentation?.ttsTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            defaultEntryMode = entry.entry?.defaultEntryMode
                ?.trim()
                ?.uppercase()
                ?.takeIf { it.isNotBlank() }
                ?: "QUICK_START",
            supportedEntryModes = entry.entry?.supportedEntryModes
                ?.map { it.trim().uppercase() }
                ?.filter { mode -> mode.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(
                    "QUICK_START",
                    "OFFICIAL_ROOM",
                    "CREATE_ROOM",
                    "JOIN_ROOM",
                ),
            createRoomFormKey = entry.entry?.createRoomFormKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            joinFlowTemplateKey = entry.entry?.joinFlowTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            spectateFlowTemplateKey = entry.entry?.spectateFlowTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            quickStartTemplateKey = entry.entry?.quickStartTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            officialRoomPoolKey = entry.entry?.officialRoomPoolKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            publicRoomCardStrategyKey = entry.entry?.publicRoomCardStrategyKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            resumeFlowTemplateKey = entry.entry?.resumeFlowTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            roomStagePolicyKey = entry.operations?.roomStagePolicyKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "STANDARD",
            actionListTemplateKey = entry.operations?.actionListTemplateKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "DEFAULT",
            officialRoomPolicyKey = entry.operations?.officialRoomPolicyKey
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "STANDARD",
            defaultAiDifficulty = defaultDifficulty,
            supportedAiDifficulties = supportedDifficulties,
        )
    }

    /**
     * A null or blank minimum means no client version limit. Otherwise the current version must
     * compare equal or higher.
     */
    private fun isClientVersionSupported(minimumClientVersion: String?, currentVersion: String): Boolean {
        if (minimumClientVersion.isNullOrBlank()) return true
        return compareVersions(currentVersion, minimumClientVersion) >= 0
    }

    /**
     * A null minimum protocol accepts any client. Otherwise it is a plain integer comparison.
     */
    private fun isProtocolVersionSupported(minimumProtocolVersion: Int?, currentProtocolVersion: Int): Boolean {
        if (minimumProtocolVersion == null) return true
        return currentProtocolVersion >= minimumProtocolVersion
    }

    // Compares version parts numerically where the left part is a number, otherwise as text.
    private fun compareVersions(left: String, right: String): Int {
        // Versions are split on dots, with no handling of prefixes or suffixes, so any non-numeric
        // part is compared as text.
        val leftParts = left.split('.')
        val rightParts = right.split('.')
        // The shorter version is padded with "0" parts, so "1.2" and "1.2.0" compare equal.
        val max = maxOf(leftParts.size, rightParts.size)
        for (index in 0 until max) {
            val l = leftParts.getOrElse(index) { "0" }
            val r = rightParts.getOrElse(index) { "0" }
            val leftInt = l.toIntOrNull()
            val rightInt = r.toIntOrNull()
            // Parts are compared by number when the left part is numeric, so "1.10" is newer than
            // "1.9". When the right part isn't numeric it counts as Int.MIN_VALUE, so the numeric
            // left side wins.
            val compare = if (leftInt != null) {
                leftInt.compareTo(rightInt ?: Int.MIN_VALUE)
            } else {
                // A non-numeric left part is compared as text against the raw right part. For
                // example, "2-beta" sorts after "2" because it is longer with the same prefix.
                l.compareTo(r)
            }
            // The first differing part decides the result. Later parts are not examined.
            if (compare != 0) return compare
        }
        return 0
    }
}
