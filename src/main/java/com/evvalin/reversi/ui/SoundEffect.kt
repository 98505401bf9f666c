/*
 * Lists the sound cues as enum constants. Each constant's ordinal follows declaration order, so
 * reordering or inserting constants changes ordinals.
 */
package com.evvalin.reversi.ui

enum class SoundEffect {
    BUTTON_CLICK,
    GAME_START,
    MOVE,
    WIN,
    LOSE,
    DRAW,
    CONNECT,
    DISCONNECT,
    INVALID_MOVE,
    PAIRING_REQUEST,
    TURN_SKIPPED,
    SYNC_COMPLETE,
    SURRENDER,
    CREATE_ROOM,
    SEARCH_ROOM,
    MORE_ACTIONS,
    REVIEW_OPEN,
    RESULT_OPEN,
    REQUEST_SYNC,
    RECOVER_CONNECTION,
}
