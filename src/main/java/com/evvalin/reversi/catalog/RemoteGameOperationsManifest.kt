/*
 * Holds a set of operation template and policy keys decoded with kotlinx.serialization; every
 * field has a default, so an empty object still decodes.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameOperationsManifest(
    val opsGroup: String? = null,
    val roomStageTemplateKey: String = "DEFAULT",
    val roomStagePolicyKey: String = "STANDARD",
    val actionListTemplateKey: String = "DEFAULT",
    val officialRoomPolicyKey: String = "STANDARD",
    val degradePolicyKey: String = "DEFAULT",
    val releaseNotesKey: String? = null
)
