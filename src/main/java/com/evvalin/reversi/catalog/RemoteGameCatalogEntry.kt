package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * One entry of the remote game catalog.
 */
@Serializable
data class RemoteGameCatalogEntry(
    val gameId: String,
    val frameworkType: RemoteGameFrameworkType,
    val clientCapabilityId: String,
    val status: RemoteGameStatus,
    val title: String,
    val subtitle: String,
    val sortOrder: Int,
    val supportsSinglePlayer: Boolean,
    val supportsOnlineRoom: Boolean,
    val supportsSpectating: Boolean,
    val supportsReview: Boolean,
    val minimumClientVersion: String? = null,
    val minimumProtocolVersion: Int? = null,
    val rulesVersion: String,
    val layoutVersion: String,
    val room: RemoteGameRoomManifest,
    val officialRoom: RemoteOfficialRoomManifest? = null,
    val presentation: RemoteGamePresentationManifest? = null,
    val entry: RemoteGameEntryManifest? = null,
    val operations: RemoteGameOperationsManifest? = null,
    val ai: RemoteGameAiManifest? = null
)
