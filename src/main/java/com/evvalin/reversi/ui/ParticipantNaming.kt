/*
 * Builds display names and status phrases for participants. Raw names are trimmed, and blank ones
 * are rejected. When no usable name exists, a numbered name is generated from an index. Side
 * labels are resolved to "你" for the viewer's own side, to the other side's name, or to the rule
 * set's side label when the viewer has no disc. The resulting names are meant to be inserted into
 * the fixed phrase templates at the end of the file.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.SeatSummary

// 对方没有可用名称时使用的默认称呼。
private const val DEFAULT_OTHER_SIDE_LABEL = "另一方"

// 生成 AI 参与者显示名称，编号至少为 1。
internal fun aiParticipantDisplayName(index: Int): String {
    // Indexes below 1 are raised to 1, so 0 gives "AI1号" and 3 gives "AI3号".
    return "AI${index.coerceAtLeast(1)}号"
}

// 生成玩家显示名称，编号从 0 起算、显示时加 1。
internal fun playerParticipantDisplayName(index: Int): String {
    // Negative indexes are clamped to 0 before adding 1, so -2 gives "玩家1号" and 2 gives "玩家3号".
    return "玩家${index.coerceAtLeast(0) + 1}号"
}

// 生成观战者显示名称，编号从 0 起算、显示时加 1。
internal fun spectatorParticipantDisplayName(index: Int): String {
    return "观战${index.coerceAtLeast(0) + 1}号"
}

// 去掉首尾空白；为空或全是空白时返回 null。
internal fun normalizedParticipantDisplayNameOrNull(rawName: String?): String? {
    return rawName
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

// 把展示名称规整成可直接拼句的称呼。
internal fun namedOtherSideLabel(label: String?): String {
    // A label that is null or only whitespace falls back to the default term for the other side,
    // and any other label is trimmed.
    return normalizedParticipantDisplayNameOrNull(label) ?: DEFAULT_OTHER_SIDE_LABEL
}

// 根据“你是谁”选择第一人称或第三人称说法。
internal fun selfPerspectiveActorLabel(
    gameId: GameId,
    actorDisc: Disc,
    selfDisc: Disc,
    otherSideLabel: String? = null
): String {
    // When selfDisc is EMPTY, no first-person wording is used, and the label comes from the rule
    // set registered for gameId.
    if (selfDisc == Disc.EMPTY) {
        return GameRuleRegistry.from(gameId).sideLabel(actorDisc)
    }
    // "你" is chosen only when the actor's disc matches the viewer's disc; otherwise the other
    // side's label is used.
    return if (actorDisc == selfDisc) {
        "你"
    } else {
        namedOtherSideLabel(otherSideLabel)
    }
}

// 取座位的显示名称，取不到时使用备用名称。
internal fun seatDisplayNameOrFallback(seat: SeatSummary?, fallback: String): String {
    if (seat == null) {
        return fallback
    }
    // A non-blank display name always takes priority over the seat's status. A name made only of
    // whitespace falls through to the status check.
    normalizedParticipantDisplayNameOrNull(seat.displayName)?.let { return it }
    return when (seat.participantStatus) {
        // An EMPTY seat shows its seatLabel as-is when it is non-blank, and the fallback
        // otherwise. Every other status gets a generated name, so seatIndex 1 gives "玩家2号".
        ParticipantStatus.EMPTY -> seat.seatLabel.takeIf { it.isNotBlank() } ?: fallback
        else -> playerParticipantDisplayName(seat.seatIndex)
    }
}

// 取观战者的显示名称，没有时按编号生成。
internal fun spectatorDisplayNameOrFallback(rawName: String?, index: Int): String {
    // For example, a name of "  " with index 0 gives "观战1号".
    return normalizedParticipantDisplayNameOrNull(rawName)
        ?: spectatorParticipantDisplayName(index)
}

// “轮到某人”提示。
internal fun namedTurnLabel(name: String): String = "轮到$name"

// “某人思考中”提示。
internal fun namedThinkingLabel(name: String): String = "${name}思考中"

// “某人认输了”提示。
internal fun namedSurrenderLabel(name: String): String = "${name}认输了"

// “某人先走”提示。
internal fun namedFirstMoveLabel(name: String): String = "${name}先走"

// 对方将军、轮到自己应将的提示。
internal fun namedCheckWarningLabel(name: String): String = "${name}将军，轮到你应将"

// 轮到某人且其正被将军的提示。
internal fun namedInCheckTurnLabel(name: String): String = "轮到${name}，${name}被将军"
