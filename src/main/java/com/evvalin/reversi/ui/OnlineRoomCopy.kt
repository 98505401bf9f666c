/*
 * Turns online room state (status, stage, seat counts, ready flags, close reasons and
 * join-approval events) into localized on-screen and spoken strings through AppText.string. Most
 * functions take a copy template key, which normalizedRoomCopyTemplateKey folds to upper case.
 * "AUTHORITY_FOCUS" and "MULTI_SEAT" select alternative wording; any other key, including a blank
 * one, gets the default wording. Stage-aware functions go through resolvedRoomStage, which prefers
 * an explicit RoomStage and otherwise derives one from RoomStatus. Paired StatusText and Speech
 * functions share their branching and differ only in a few resources. The functions hold no state
 * of their own, so call order does not matter.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.RoomStage
import com.evvalin.reversi.online.RoomStatus
import com.evvalin.reversi.online.RoomSummary
import com.evvalin.reversi.online.RoomVisibility

internal const val PUBLIC_ROOM_INITIAL_VISIBLE_COUNT = 6

internal const val PUBLIC_ROOM_VISIBLE_STEP = 6

// Blank keys fall back to the default copy template.
private fun normalizedRoomCopyTemplateKey(copyTemplateKey: String): String {
    // Trimming and upper-casing make matching case-insensitive, so " multi_seat " becomes
    // "MULTI_SEAT". An unrecognised key such as "FOO" is returned unchanged, and callers then fall
    // into their default branches exactly as for "DEFAULT".
    return copyTemplateKey.trim().uppercase().ifBlank { "DEFAULT" }
}

/**
 * An explicit roomStage always wins, even if it disagrees with status. Only when it is null is the
 * stage derived, and then several statuses collapse together: JOIN_PENDING maps to WAITING, and
 * EXPIRED maps to CLOSED. The when is exhaustive over RoomStatus, so adding a status fails
 * compilation until a mapping is added here.
 */
internal fun resolvedRoomStage(status: RoomStatus, roomStage: RoomStage? = null): RoomStage {
    return roomStage ?: when (status) {
        RoomStatus.WAITING,
        RoomStatus.JOIN_PENDING -> RoomStage.WAITING
        RoomStatus.READY -> RoomStage.PREPARING
        RoomStatus.PLAYING -> RoomStage.PLAYING
        RoomStatus.RECOVERING -> RoomStage.RECOVERING
        RoomStatus.FINISHED -> RoomStage.FINISHED
        RoomStatus.CLOSED,
        RoomStatus.EXPIRED -> RoomStage.CLOSED
    }
}

internal fun localMultiplayerHealthCheckingText(): String {
    return AppText.string(R.string.online_health_checking)
}

internal fun localMultiplayerUnavailableStatusText(copyTemplateKey: String = "DEFAULT"): String {
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_sync_failed)
        else -> AppText.string(R.string.online_service_unavailable)
    }
}

internal fun localMultiplayerUnavailableSpeech(copyTemplateKey: String = "DEFAULT"): String {
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_sync_failed_retry)
        else -> AppText.string(R.string.online_service_unavailable_retry)
    }
}

internal fun roomVisibilityLabel(visibility: RoomVisibility): String {
    return when (visibility) {
        RoomVisibility.PUBLIC -> AppText.string(R.string.room_visibility_public)
        RoomVisibility.PRIVATE -> AppText.string(R.string.room_visibility_private)
    }
}

internal fun publicRoomStatusLabel(status: RoomStatus): String {
    // Passing a null stage forces the status-only branch below, so each of the eight statuses gets
    // its own label, including JOIN_PENDING.
    return publicRoomStatusLabel(null, status)
}

/**
 * Once a stage is given, the label follows the stage, not the status. A JOIN_PENDING room with
 * stage WAITING therefore shows the waiting label. CLOSED is the one stage that still consults
 * status, so that expired rooms keep a distinct label.
 */
internal fun publicRoomStatusLabel(roomStage: RoomStage?, status: RoomStatus): String {
    return when (roomStage) {
        RoomStage.WAITING -> AppText.string(R.string.room_status_waiting)
        RoomStage.PREPARING -> AppText.string(R.string.room_status_ready)
        RoomStage.PLAYING -> AppText.string(R.string.room_status_playing)
        RoomStage.RECOVERING -> AppText.string(R.string.room_status_recovering)
        RoomStage.FINISHED -> AppText.string(R.string.room_status_finished)
        RoomStage.CLOSED -> when (status) {
            RoomStatus.EXPIRED -> AppText.string(R.string.room_status_expired)
            else -> AppText.string(R.string.room_status_closed)
        }
        null -> when (status) {
            RoomStatus.WAITING -> AppText.string(R.string.room_status_waiting)
            RoomStatus.JOIN_PENDING -> AppText.string(R.string.room_status_join_pending)
            RoomStatus.READY -> AppText.string(R.string.room_status_ready)
            RoomStatus.PLAYING -> AppText.string(R.string.room_status_playing)
            RoomStatus.RECOVERING -> AppText.string(R.string.room_status_recovering)
            RoomStatus.FINISHED -> AppText.string(R.string.room_status_finished)
            RoomStatus.CLOSED -> AppText.string(R.string.room_status_closed)
            RoomStatus.EXPIRED -> AppText.string(R.string.room_status_expired)
        }
    }
}

internal fun publicRoomRefreshStatus(roomCount: Int): String {
    // Any count of zero or below, negatives included, shows the empty-list text. Otherwise the
    // count is formatted into the message; for example, 3 yields the public_room_count text with
    // 3.
    return if (roomCount <= 0) {
        AppText.string(R.string.public_room_empty)
    } else {
        AppText.string(R.string.public_room_count, roomCount)
    }
}

internal fun readyToggleLabel(ready: Boolean): String {
    // The label names the action the button would take: an already-ready player is offered the
    // cancel text.
    return if (ready) {
        AppText.string(R.string.ready_toggle_cancel)
    } else {
        AppText.string(R.string.ready_toggle_ready)
    }
}

internal fun selfReadyStatusText(
    ready: Boolean,
    connectedPlayers: Int,
    requiredPlayers: Int,
    copyTemplateKey: String = "DEFAULT"
): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    // Branch order matters. Not being ready wins regardless of player counts. The seat shortfall
    // is only checked afterwards, so ready with 1 of 2 players gives the waiting-for-others text,
    // and ready with 2 of 2 gives the waiting-to-start text.
    return when {
        !ready -> AppText.string(R.string.ready_cancelled)
        connectedPlayers < requiredPlayers && normalizedCopyTemplateKey == "AUTHORITY_FOCUS" -> {
            AppText.string(R.string.status_waiting_confirm)
        }
        // In this status text the MULTI_SEAT branch returns the same resource as the default
        // shortfall branch below. It differs only in selfReadySpeech.
        connectedPlayers < requiredPlayers && normalizedCopyTemplateKey == "MULTI_SEAT" -> {
            AppText.string(R.string.ready_waiting_others)
        }
        connectedPlayers < requiredPlayers -> AppText.string(R.string.ready_waiting_others)
        else -> AppText.string(R.string.ready_waiting_start)
    }
}

internal fun selfReadySpeech(
    ready: Boolean,
    connectedPlayers: Int,
    requiredPlayers: Int,
    copyTemplateKey: String = "DEFAULT"
): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    return when {
        !ready -> AppText.string(R.string.ready_cancelled)
        connectedPlayers < requiredPlayers && normalizedCopyTemplateKey == "AUTHORITY_FOCUS" -> {
            AppText.string(R.string.status_waiting_confirm)
        }
        connectedPlayers < requiredPlayers && normalizedCopyTemplateKey == "MULTI_SEAT" -> {
            AppText.string(R.string.ready_waiting_others)
        }
        // For the default template, the spoken shortfall uses ready_waiting_opponent, while
        // selfReadyStatusText shows ready_waiting_others for the same inputs.
        connectedPlayers < requiredPlayers -> AppText.string(R.string.ready_waiting_opponent)
        else -> AppText.string(R.string.ready_waiting_start)
    }
}

internal fun roomReadySpeech(role: LocalPlayerRole, copyTemplateKey: String = "DEFAULT"): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    return when {
        // Spectators are checked first, so they get the spectator line under every template. After
        // that, AUTHORITY_FOCUS gives hosts and guests the same text.
        role == LocalPlayerRole.SPECTATOR -> AppText.string(R.string.room_ready_spectator)
        normalizedCopyTemplateKey == "AUTHORITY_FOCUS" -> AppText.string(R.string.status_can_start)
        normalizedCopyTemplateKey == "MULTI_SEAT" && role == LocalPlayerRole.HOST -> {
            AppText.string(R.string.room_ready_host)
        }
        // A MULTI_SEAT guest hears the waiting-to-start line rather than the room_ready_guest line
        // used by the default template.
        normalizedCopyTemplateKey == "MULTI_SEAT" -> AppText.string(R.string.ready_waiting_start)
        role == LocalPlayerRole.HOST -> AppText.string(R.string.room_ready_host)
        else -> AppText.string(R.string.room_ready_guest)
    }
}

internal fun opponentReadySpeech(ready: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    // The template decides first and the ready flag second. Under AUTHORITY_FOCUS, for example,
    // ready=true gives status_waiting_confirm and ready=false gives ready_cancelled.
    return when {
        normalizedCopyTemplateKey == "AUTHORITY_FOCUS" && ready -> AppText.string(R.string.status_waiting_confirm)
        normalizedCopyTemplateKey == "AUTHORITY_FOCUS" -> AppText.string(R.string.ready_cancelled)
        normalizedCopyTemplateKey == "MULTI_SEAT" && ready -> AppText.string(R.string.ready_waiting_start)
        normalizedCopyTemplateKey == "MULTI_SEAT" -> AppText.string(R.string.ready_waiting_others)
        ready -> AppText.string(R.string.opponent_ready)
        else -> AppText.string(R.string.opponent_cancel_ready)
    }
}

internal fun kickedPlayerSpeech(): String {
    return AppText.string(R.string.kicked_player_speech)
}

internal fun roomClosedStatusText(reason: String?, isHost: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    // Reason codes are matched exactly and are case-sensitive, unlike the template key. A null or
    // unknown reason falls through to the else branch.
    return when (reason) {
        "kicked" -> AppText.string(R.string.room_closed_kicked)
        "admin_deleted",
        "admin_bulk_deleted" -> AppText.string(R.string.room_closed_admin_deleted)
        "admin_rejected" -> AppText.string(R.string.room_closed_admin_rejected)
        "admin_cleared" -> AppText.string(R.string.room_closed_admin_cleared)
        "room_closed" -> when (normalizedCopyTemplateKey) {
            "AUTHORITY_FOCUS" -> AppText.string(R.string.status_room_closed)
            else -> if (isHost) AppText.string(R.string.room_closed_by_host) else AppText.string(R.string.room_closed_by_owner)
        }
        "spectators_disabled" -> AppText.string(R.string.room_closed_spectators_disabled)
        else -> if (normalizedCopyTemplateKey == "AUTHORITY_FOCUS") {
            // Under AUTHORITY_FOCUS an unknown reason yields status_closed, while the explicit
            // "room_closed" reason yields status_room_closed. For other templates, both paths pick
            // between the host and owner wording using isHost.
            AppText.string(R.string.status_closed)
        } else if (isHost) {
            AppText.string(R.string.room_closed_by_host)
        } else {
            AppText.string(R.string.room_closed_by_owner)
        }
    }
}

internal fun roomClosedSpeech(reason: String?, isHost: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    val normalizedCopyTemplateKey = normalizedRoomCopyTemplateKey(copyTemplateKey)
    // The branching mirrors roomClosedStatusText. Only the "kicked" reason uses a different,
    // spoken resource.
    return when (reason) {
        "kicked" -> AppText.string(R.string.room_closed_you_kicked)
        "admin_deleted",
        "admin_bulk_deleted" -> AppText.string(R.string.room_closed_admin_deleted)
        "admin_rejected" -> AppText.string(R.string.room_closed_admin_rejected)
        "admin_cleared" -> AppText.string(R.string.room_closed_admin_cleared)
        "room_closed" -> when (normalizedCopyTemplateKey) {
            "AUTHORITY_FOCUS" -> AppText.string(R.string.status_room_closed)
            else -> if (isHost) AppText.string(R.string.room_closed_by_host) else AppText.string(R.string.room_closed_by_owner)
        }
        "spectators_disabled" -> AppText.string(R.string.room_closed_spectators_disabled)
        else -> if (normalizedCopyTemplateKey == "AUTHORITY_FOCUS") {
            AppText.string(R.string.status_closed)
        } else if (isHost) {
            AppText.string(R.string.room_closed_by_host)
        } else {
            AppText.string(R.string.room_closed_by_owner)
        }
    }
}

internal fun spectatorStatusText(
    status: RoomStatus,
    roomStage: RoomStage? = null,
    copyTemplateKey: String = "DEFAULT"
): String {
    // The stage comes from resolvedRoomStage, so an explicit roomStage overrides the status. Both
    // branches fold WAITING with PREPARING and PLAYING with RECOVERING into one line each.
    val effectiveStage = resolvedRoomStage(status, roomStage)
    return if (normalizedRoomCopyTemplateKey(copyTemplateKey) == "AUTHORITY_FOCUS") {
        when (effectiveStage) {
            RoomStage.WAITING,
            RoomStage.PREPARING -> AppText.string(R.string.status_entered_spectate_waiting)

            RoomStage.PLAYING,
            RoomStage.RECOVERING -> AppText.string(R.string.status_entered_spectate)

            RoomStage.FINISHED -> AppText.string(R.string.status_entered_spectate_result)

            RoomStage.CLOSED -> AppText.string(R.string.status_room_closed)
        }
    } else {
        when (effectiveStage) {
            RoomStage.WAITING,
            RoomStage.PREPARING -> AppText.string(R.string.lit_appviewmodel_209)
            RoomStage.PLAYING,
            RoomStage.RECOVERING -> AppText.string(R.string.lit_appviewmodel_210)
            RoomStage.FINISHED -> AppText.string(R.string.lit_appviewmodel_211)
            RoomStage.CLOSED -> AppText.string(R.string.lit_appviewmodel_212)
        }
    }
}

internal fun joinedRoomStatusText(
    summary: RoomSummary,
    isOwnerSeat: Boolean,
    copyTemplateKey: String = "DEFAULT"
): String {
    // Connected players are the seats whose participant status is anything but EMPTY. With two
    // filled seats and requiredPlayers 2, occupancy is "2/2", and that string is formatted into
    // the owner-facing messages below.
    val connectedPlayers = summary.seats.count { seat -> seat.participantStatus != ParticipantStatus.EMPTY }
    val occupancy = "$connectedPlayers/${summary.requiredPlayers}"
    val effectiveStage = resolvedRoomStage(summary.status, summary.roomStage)
    return if (normalizedRoomCopyTemplateKey(copyTemplateKey) == "AUTHORITY_FOCUS") {
        when {
            // The raw status is tested before the stage because an explicit summary.roomStage can
            // replace the WAITING stage that JOIN_PENDING would otherwise resolve to. This keeps a
            // pending join reported as pending whatever stage the server sent.
            summary.status == RoomStatus.JOIN_PENDING -> AppText.string(R.string.status_waiting_confirm)
            // A full room in the WAITING stage reads as ready to start. A room still short of
            // players in that stage falls to the waiting-confirm line on the next branch.
            effectiveStage == RoomStage.WAITING && connectedPlayers >= summary.requiredPlayers -> AppText.string(R.string.status_can_start)
            effectiveStage == RoomStage.WAITING -> AppText.string(R.string.status_waiting_confirm)
            effectiveStage == RoomStage.PREPARING && isOwnerSeat -> AppText.string(R.string.app_viewmodel_035, occupancy)
            effectiveStage == RoomStage.PREPARING -> AppText.string(R.string.status_can_start)
            else -> AppText.string(R.string.status_waiting_confirm)
        }
    } else {
        when {
            // In the default wording, the owner seat gets its own line at each step. A full
            // WAITING room for the owner shows app_viewmodel_033 with the occupancy, for example
            // "2/2". An under-filled one shows app_viewmodel_034 with, for example, "1/2".
            summary.status == RoomStatus.JOIN_PENDING && isOwnerSeat -> AppText.string(R.string.lit_appviewmodel_201)
            summary.status == RoomStatus.JOIN_PENDING -> AppText.string(R.string.lit_appviewmodel_202)
            effectiveStage == RoomStage.WAITING && connectedPlayers >= summary.requiredPlayers && isOwnerSeat -> AppText.string(R.string.app_viewmodel_033, occupancy)
            effectiveStage == RoomStage.WAITING && connectedPlayers >= summary.requiredPlayers -> AppText.string(R.string.lit_appviewmodel_200)
            effectiveStage == RoomStage.WAITING && isOwnerSeat -> AppText.string(R.string.app_viewmodel_034, occupancy)
            effectiveStage == RoomStage.PREPARING && isOwnerSeat -> AppText.string(R.string.app_viewmodel_035, occupancy)
            effectiveStage == RoomStage.PREPARING -> AppText.string(R.string.lit_appviewmodel_203)
            else -> AppText.string(R.string.lit_appviewmodel_202)
        }
    }
}

internal fun joinPendingStatusText(isOwnerSeat: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    // AUTHORITY_FOCUS ignores isOwnerSeat entirely. MULTI_SEAT and the default template share the
    // owner text and differ only for the non-owner seat.
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_pending_join)
        "MULTI_SEAT" -> if (isOwnerSeat) {
            AppText.string(R.string.lit_appviewmodel_114)
        } else {
            AppText.string(R.string.status_waiting_confirm)
        }
        else -> if (isOwnerSeat) AppText.string(R.string.lit_appviewmodel_114) else AppText.string(R.string.lit_appviewmodel_115)
    }
}

internal fun joinPendingSpeech(isOwnerSeat: Boolean, pairCode: String?, copyTemplateKey: String = "DEFAULT"): String {
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_pending_join)
        "MULTI_SEAT" -> if (isOwnerSeat) {
            // A null pairCode is formatted as an empty string, so the owner's message still
            // renders with an empty code slot.
            AppText.string(R.string.app_viewmodel_015, pairCode.orEmpty())
        } else {
            AppText.string(R.string.status_waiting_confirm)
        }
        else -> if (isOwnerSeat) AppText.string(R.string.app_viewmodel_015, pairCode.orEmpty()) else AppText.string(R.string.lit_appviewmodel_117)
    }
}

internal fun joinApprovedStatusText(isOwnerSeat: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    // Status text and speech for approval share their AUTHORITY_FOCUS and MULTI_SEAT resources.
    // Only the default branch uses separate resources in each function.
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_can_start)
        "MULTI_SEAT" -> if (isOwnerSeat) {
            AppText.string(R.string.room_ready_host)
        } else {
            AppText.string(R.string.ready_waiting_start)
        }
        else -> if (isOwnerSeat) AppText.string(R.string.lit_appviewmodel_118) else AppText.string(R.string.lit_appviewmodel_119)
    }
}

internal fun joinApprovedSpeech(isOwnerSeat: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_can_start)
        "MULTI_SEAT" -> if (isOwnerSeat) {
            AppText.string(R.string.room_ready_host)
        } else {
            AppText.string(R.string.ready_waiting_start)
        }
        else -> if (isOwnerSeat) AppText.string(R.string.lit_appviewmodel_123) else AppText.string(R.string.lit_appviewmodel_124)
    }
}

internal fun joinRejectedStatusText(isOwnerSeat: Boolean, copyTemplateKey: String = "DEFAULT"): String {
    // Under AUTHORITY_FOCUS a rejection returns the same status_pending_join text that
    // joinPendingStatusText shows for a pending join.
    return when (normalizedRoomCopyTemplateKey(copyTemplateKey)) {
        "AUTHORITY_FOCUS" -> AppText.string(R.string.status_pending_join)
        "MULTI_SEAT" -> if (isOwnerSeat) {
            AppText.string(R.string.ready_waiting_others)
        } else {
            AppText.string(R.string.status_waiting_confirm)
        }
        else -> if (isOwnerSeat) AppText.string(R.string.lit_appviewmodel_125) else AppText.string(R.string.lit_appviewmodel_128)
    }
}

internal fun roomWaitingHintText(
    status: RoomStatus,
    connectedPlayers: Int,
    requiredPlayers: Int,
    hasPendingApproval: Boolean,
    isOwnerSeat: Boolean,
    hasResult: Boolean,
    copyTemplateKey: String = "DEFAULT"
): String {
    // Precedence runs as follows: a pending approval, then a finished result, then READY status,
    // then a player shortfall, then the fallback. For example, a pending approval together with a
    // result still shows the join-pending text.
    return when {
        hasPendingApproval -> joinPendingStatusText(isOwnerSeat, copyTemplateKey)
        hasResult && normalizedRoomCopyTemplateKey(copyTemplateKey) == "AUTHORITY_FOCUS" -> {
            AppText.string(R.string.status_match_finished)
        }
        hasResult && isOwnerSeat -> AppText.string(R.string.evvalin_fixed_228)
        hasResult -> AppText.string(R.string.evvalin_fixed_229)
        // A READY room reuses roomReadySpeech. The owner seat maps to HOST and every other seat to
        // GUEST, so the spectator line is never chosen here.
        status == RoomStatus.READY -> {
            roomReadySpeech(
                if (isOwnerSeat) LocalPlayerRole.HOST else LocalPlayerRole.GUEST,
                copyTemplateKey
            )
        }
        // The template-specific shortfall branches come before the owner check. Under MULTI_SEAT
        // or AUTHORITY_FOCUS, the owner therefore never sees the missing-player count.
        normalizedRoomCopyTemplateKey(copyTemplateKey) == "MULTI_SEAT" && connectedPlayers < requiredPlayers -> {
            AppText.string(R.string.ready_waiting_others)
        }
        normalizedRoomCopyTemplateKey(copyTemplateKey) == "AUTHORITY_FOCUS" && connectedPlayers < requiredPlayers -> {
            AppText.string(R.string.status_waiting_confirm)
        }
        // The number of missing players is formatted into the text. With requiredPlayers 4 and
        // connectedPlayers 1, for example, the owner sees the message with 3.
        connectedPlayers < requiredPlayers && isOwnerSeat -> {
            AppText.string(R.string.fmt_waiting_missing_players_long, requiredPlayers - connectedPlayers)
        }
        // If connectedPlayers already meets or exceeds requiredPlayers, the else branch is
        // reached, including any count over the requirement.
        connectedPlayers < requiredPlayers -> AppText.string(R.string.evvalin_fixed_227)
        else -> AppText.string(R.string.evvalin_fixed_232)
    }
}
