/*
 * Resyncs the online board by role: official rooms reload the server's state, the owner resends
 * its snapshot, and a guest asks the owner.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.online.RoomProtocolMessage

internal suspend fun AppViewModel.requestRecoverySnapshot(localState: LocalMultiplayerUiState) {
    runCatching {
        // Any failure on these paths is reported through the room failure status.
        if (localState.authoritativeRuntime) {
            refreshAuthoritativeBoardState(
                roomId = localState.roomId.orEmpty(),
                expectedGameId = localState.gameId,
            )
        } else if (isRoomOwner(localState)) {
            sendCurrentRecoverySnapshot(localState)
        } else {
            sendRoomProtocol(RoomProtocolMessage.RecoveryRequest(localState.stepIndex))
        }
    }.onFailure { cause ->
        handleRoomOperationFailure(AppText.string(R.string.lit_appviewmodel_078), cause)
    }
}
