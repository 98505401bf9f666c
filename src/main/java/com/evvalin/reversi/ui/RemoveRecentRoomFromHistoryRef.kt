/*
 * Adapts AppViewModel.removeRecentRoomFromHistory into a lambda that forwards the room code.
 */
package com.evvalin.reversi.ui

internal fun removeRecentRoomFromHistoryRef(viewModel: AppViewModel): (String) -> Unit = { roomCode -> viewModel.removeRecentRoomFromHistory(roomCode) }
