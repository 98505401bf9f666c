/*
 * An IOException carrying the HTTP status, a message for the user and the raw response body, which
 * is empty by default.
 */
package com.evvalin.reversi.online

import java.io.IOException

class RoomServiceHttpException(
    val statusCode: Int,
    val userMessage: String,
    val rawBody: String = ""
) : IOException(userMessage)
