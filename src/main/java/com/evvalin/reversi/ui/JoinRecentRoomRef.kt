/*
 * Adapts AppViewModel.joinRecentRoom into a lambda that forwards the room code.
 */
package com.evvalin.reversi.ui

internal fun joinRecentRoomRef(viewModel: AppViewModel): (String) -> Unit = { roomCode -> viewModel.joinRecentRoom(roomCode) }
