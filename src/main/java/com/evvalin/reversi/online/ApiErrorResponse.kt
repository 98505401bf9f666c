package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * The JSON error body of the room server; its message is shown to the user.
 */
@Serializable
data class ApiErrorResponse(
    val message: String = "",
)
