/*
 * Serializable enum naming the two remote game framework kinds: board and card.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteGameFrameworkType {
    BOARD,
    CARD
}
