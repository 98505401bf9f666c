/*
 * Describes how a game is presented as a kotlinx.serialization data class: optional text, nested
 * board layout and room label manifests, string keys that pick a template for each screen area,
 * and a list of lobby section manifests.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes: texts and nested
 * manifests become null, template keys become DEFAULT (except moreActionsTemplateKey, which
 * becomes STANDARD), and the sections list becomes empty.
 */
@Serializable
data class RemoteGamePresentationManifest(
    val homeBadge: String? = null,
    val homeDescription: String? = null,
    val announcement: String? = null,
    val boardLayout: RemoteBoardLayoutManifest? = null,
    val roomLabels: RemoteRoomLabelManifest? = null,
    val roomCopyTemplateKey: String = "DEFAULT",
    val roomLobbyTemplateKey: String = "DEFAULT",
    val publicRoomCardTemplateKey: String = "DEFAULT",
    val statusBarTemplateKey: String = "DEFAULT",
    val resultTemplateKey: String = "DEFAULT",
    val reviewTemplateKey: String = "DEFAULT",
    val moreActionsTemplateKey: String = "STANDARD",
    val ttsTemplateKey: String = "DEFAULT",
    val gameLobbyTemplateKey: String = "DEFAULT",
    val gameLobbySections: List<RemoteGameLobbySectionManifest> = emptyList(),
)
