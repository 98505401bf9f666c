/*
 * Lists the roles the local player can hold, including none and searching.
 */
package com.evvalin.reversi.ui

enum class LocalPlayerRole {
    NONE,
    HOST,
    GUEST,
    SPECTATOR,
    SEARCHING
}
