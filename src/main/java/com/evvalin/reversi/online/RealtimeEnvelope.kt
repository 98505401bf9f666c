/*
 * Declares one kotlinx-serializable record that bundles room, session and seat identifiers, a
 * message type, a send time, optional sequencing and version fields, and a free-form JSON payload.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Properties with defaults may be missing from decoded JSON: the nullable ones become null,
 * payloadVersion becomes 1 and payload becomes an empty object, while the five non-defaulted
 * properties must be present.
 */
@Serializable
data class RealtimeEnvelope(
    val roomId: String,
    val sessionId: String,
    val seatId: String,
    val messageType: String,
    val stepIndex: Int? = null,
    val boardHash: String? = null,
    val sentAt: Long,
    val payloadVersion: Int = 1,
    val messageId: String,
    val matchId: String? = null,
    val manifestVersion: String? = null,
    val runtimeVersion: String? = null,
    val actionType: String? = null,
    val actionId: String? = null,
    val serverSeq: Long? = null,
    val snapshotVersion: String? = null,
    val payload: JsonObject = JsonObject(emptyMap())
)
