/*
 * Serializable request body whose only field is the resume token used to reconnect.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class ReconnectRequest(
    val resumeToken: String
)
