/*
 * Holds prebuilt Compose slot contents as top-level lambdas, each drawing one localized Text, a
 * bare sign, a styled badge, or nothing. Callers pass these values straight into composable slot
 * parameters instead of writing inline lambdas. The receiver in each type decides which slots
 * accept it: no receiver, RowScope or ColumnScope. Nothing here keeps mutable state, and the order
 * of use does not matter.
 */
package com.evvalin.reversi.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

/**
 * Each slot is a top-level val, so its lambda is created once and the same instance is passed on
 * every recomposition. The text is still read through AppText.string inside the composition, so
 * each composition picks up the current string.
 */
internal val nicknameFieldLabel: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_003))
}

/**
 * The RowScope receiver must match the slot type of the composable that receives it. Changing a
 * receiver breaks the call site's type check even when the body stays the same.
 */
internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_005))
}

/**
 * Having no receiver, this fits title-style slots typed () -> Unit. A value of type () -> Unit
 * cannot be passed where RowScope.() -> Unit is expected, and the reverse fails too.
 */
internal val enterRoomTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_006))
}

/**
 * This reads evvalin_fixed_007, while joinLabel reads evvalin_fixed_087. Editing one resource
 * leaves the other label unchanged.
 */
internal val joinMatchLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_007))
}

/**
 * Likewise separate from spectateLabel: this reads evvalin_fixed_008 and that one reads
 * evvalin_fixed_088.
 */
internal val spectateMatchLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_008))
}

internal val notNowLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_009))
}

/**
 * A no-receiver title, paired with the RowScope actions drawOfferAccept and declineDrawLabel that
 * follow it.
 */
internal val drawOfferDialogTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.draw_offer_dialog_title))
}

internal val drawOfferAccept: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.draw_offer_accept))
}

/**
 * The resource evvalin_fixed_104 is also read by rejectJoinLabel. Changing its text changes both
 * the draw and the join-request labels.
 */
internal val declineDrawLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_104))
}

/**
 * This is a RowScope action, so it fits slots typed like Material3 Button content.
 */
internal val gotItLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_013))
}

/**
 * This one takes ColumnScope, so it only fits slots that lay their content out as a column.
 */
internal val loadingText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_042))
}

/**
 * This renders nothing. It fills a slot parameter whose content has to be present but should stay
 * empty.
 */
internal val emptyRoomSlot: @Composable (() -> Unit) = {
}

/**
 * The resource evvalin_fixed_060 also backs backLabelAlt. Editing the string changes both.
 */
internal val backLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_060))
}

/**
 * A RowScope action label reading evvalin_fixed_059.
 */
internal val retryLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_059))
}

/**
 * Draws nothing, like emptyRoomSlot, emptyMiddleSlot, emptyLateSlot and emptyTailSlot, but it is a
 * separate object. Swapping one for another at a call site gives that composable a parameter that
 * is not equal to the previous one.
 */
internal val emptyOnlineSlot: @Composable (() -> Unit) = {
}

/**
 * This is a separate instance showing the same text as backLabel. Editing one does not change
 * the other.
 */
internal val backLabelAlt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_060))
}

/**
 * This title has no receiver and is paired with the RowScope okLabel below.
 */
internal val noticeTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_061))
}

internal val okLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_062))
}

/**
 * clearAndSetSemantics drops the literal "-" from the accessibility tree, so a screen reader never
 * announces it. Whatever holds this label must supply its own description.
 */
internal val minusLabel: @Composable (RowScope.() -> Unit) = {
    Text("-", Modifier.clearAndSetSemantics { })
}

/**
 * Same as minusLabel: the "+" is hidden from accessibility services.
 */
internal val plusLabel: @Composable (RowScope.() -> Unit) = {
    Text("+", Modifier.clearAndSetSemantics { })
}

/**
 * The resource name does not follow the evvalin_fixed series, but the text is read through
 * AppText.string in the same way as the others.
 */
internal val actionRefresh: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.action_refresh))
}

/**
 * Has no receiver, so it fits title or text slots and cannot go into a RowScope slot.
 */
internal val onlineJoinRoom: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.online_join_room))
}

/**
 * Also has no receiver and reads its own resource, online_join_room_options, separate from
 * onlineJoinRoom.
 */
internal val onlineJoinRoomOptions: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.online_join_room_options))
}

/**
 * This shows the same string as scanToJoinTitle but with a RowScope receiver. It exists so the text
 * can also go into a row-typed slot.
 */
internal val scanToJoinLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_094))
}

/**
 * This is a RowScope label. The no-receiver roomCodeFieldLabel reads a different resource,
 * evvalin_fixed_082, so the two can differ.
 */
internal val onlineInputRoomCode: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.online_input_room_code))
}

/**
 * The resource evvalin_fixed_097 also backs closeLabelAlt.
 */
internal val closeLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_097))
}

/**
 * Empty content for a slot of type () -> Unit. It cannot fill a RowScope or ColumnScope slot.
 */
internal val emptyMiddleSlot: @Composable (() -> Unit) = {
}

internal val roomCodeFieldLabel: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_082))
}

internal val joinLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_087))
}

internal val spectateLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_088))
}

internal val emptyLateSlot: @Composable (() -> Unit) = {
}

/**
 * A no-receiver title, paired with roomNameFieldLabel and the RowScope createLabel that follow.
 */
internal val createRoomTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_089))
}

internal val roomNameFieldLabel: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_090))
}

internal val createLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_091))
}

/**
 * reenterLabel and backToLobbyLabel are both RowScope and read separate resources, 092 and 093.
 */
internal val reenterLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_092))
}

internal val backToLobbyLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_093))
}

internal val emptyTailSlot: @Composable (() -> Unit) = {
}

/**
 * The resource evvalin_fixed_094 also backs scanToJoinLabel.
 */
internal val scanToJoinTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_094))
}

/**
 * openCameraScanLabel and pickFromAlbumLabel read distinct resources, 095 and 096.
 */
internal val openCameraScanLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_095))
}

internal val pickFromAlbumLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_096))
}

/**
 * This is a separate instance showing the same text as closeLabel.
 */
internal val closeLabelAlt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_097))
}

/**
 * A no-receiver title, paired with the RowScope actions approveJoinLabel, rejectJoinLabel and
 * removeFromRoomLabel.
 */
internal val joinRequestTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_099))
}

internal val approveJoinLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_103))
}

/**
 * This is a separate instance showing the same text as declineDrawLabel.
 */
internal val rejectJoinLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_104))
}

internal val removeFromRoomLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_105))
}

/**
 * Unlike most action labels here, this one has no receiver. It fits only () -> Unit slots, not
 * RowScope button content.
 */
internal val closeRoomLabel: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_106))
}

/**
 * A confirmation body with no receiver, paired with the RowScope actions confirmCloseLabel and
 * thinkAgainLabel.
 */
internal val closeRoomConfirmText: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_107))
}

internal val confirmCloseLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_108))
}

internal val thinkAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_109))
}

/**
 * A no-receiver title, paired with the RowScope leaveLabel below.
 */
internal val leaveRoomTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_110))
}

internal val leaveLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_113))
}

internal val playAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_118))
}

internal val viewReviewLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_119))
}

/**
 * The resource evvalin_fixed_164 also backs copyRoomCodeLabelAlt.
 */
internal val copyRoomCodeLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_164))
}

/**
 * This is a separate instance showing the same text as copyRoomCodeLabel.
 */
internal val copyRoomCodeLabelAlt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_164))
}

/**
 * Like loadingText, this takes ColumnScope and fits only column-typed slots.
 */
internal val noSpectatorsText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_168))
}

/**
 * Has no receiver, so it goes into title or text slots rather than RowScope ones.
 */
internal val surrenderLabel: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_171))
}

/**
 * A no-receiver confirmation body, paired with the RowScope confirmSurrenderLabel and
 * continueMatchLabel.
 */
internal val surrenderConfirmText: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_172))
}

internal val confirmSurrenderLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_173))
}

/**
 * The last RowScope action label in this set, reading evvalin_fixed_174.
 */
internal val continueMatchLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_174))
}

/**
 * The padding sits on the Text itself, so the badge's inner spacing of 10dp across and 4dp down
 * comes with the label. The caller's container adds none.
 */
internal val publicRoomBadge: @Composable (() -> Unit) = {
    val s = AppText.string(R.string.public_room_badge_official)
    Text(
        text = s,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontWeight = FontWeight.Bold
    )
}
