/*
 * Three serializable game states; kotlinx encodes each by its constant name.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteGameStatus {
    ENABLED,
    DISABLED,
    GRAY,;
}
