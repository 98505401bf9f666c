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
internal val evvalinFixed003: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_003))
}

/**
 * The RowScope receiver must match the slot type of the composable that receives it. Changing a
 * receiver breaks the call site's type check even when the body stays the same.
 */
internal val evvalinFixed005: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_005))
}

internal val evvalinFixed006: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_006))
}

internal val evvalinFixed007: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_007))
}

internal val evvalinFixed008: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_008))
}

internal val evvalinFixed009: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_009))
}

internal val drawOfferDialogTitle: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.draw_offer_dialog_title))
}

internal val drawOfferAccept: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.draw_offer_accept))
}

internal val evvalinFixed104: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_104))
}

internal val evvalinFixed013: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_013))
}

/**
 * This one takes ColumnScope, so it only fits slots that lay their content out as a column.
 */
internal val evvalinFixed042: @Composable (ColumnScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_042))
}

/**
 * This renders nothing. It fills a slot parameter whose content has to be present but should stay
 * empty.
 */
internal val emptyRoomSlot: @Composable (() -> Unit) = {
}

internal val evvalinFixed060: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_060))
}

internal val evvalinFixed059: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_059))
}

internal val emptyOnlineSlot: @Composable (() -> Unit) = {
}

/**
 * This is a separate instance showing the same text as evvalinFixed060. Editing one does not change
 * the other.
 */
internal val evvalinFixed060Alt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_060))
}

internal val evvalinFixed061: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_061))
}

internal val evvalinFixed062: @Composable (RowScope.() -> Unit) = {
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

internal val actionRefresh: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.action_refresh))
}

internal val onlineJoinRoom: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.online_join_room))
}

internal val onlineJoinRoomOptions: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.online_join_room_options))
}

/**
 * This shows the same string as evvalinFixed094 but with a RowScope receiver. It exists so the text
 * can also go into a row-typed slot.
 */
internal val evvalinFixed094Row: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_094))
}

internal val onlineInputRoomCode: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.online_input_room_code))
}

internal val evvalinFixed097: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_097))
}

internal val emptyMiddleSlot: @Composable (() -> Unit) = {
}

internal val evvalinFixed082: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_082))
}

internal val evvalinFixed087: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_087))
}

internal val evvalinFixed088: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_088))
}

internal val emptyLateSlot: @Composable (() -> Unit) = {
}

internal val evvalinFixed089: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_089))
}

internal val evvalinFixed090: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_090))
}

internal val evvalinFixed091: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_091))
}

internal val evvalinFixed092: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_092))
}

internal val evvalinFixed093: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_093))
}

internal val emptyTailSlot: @Composable (() -> Unit) = {
}

internal val evvalinFixed094: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_094))
}

internal val evvalinFixed095: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_095))
}

internal val evvalinFixed096: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_096))
}

/**
 * This is a separate instance showing the same text as evvalinFixed097.
 */
internal val evvalinFixed097Alt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_097))
}

internal val evvalinFixed099: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_099))
}

internal val evvalinFixed103: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_103))
}

/**
 * This is a separate instance showing the same text as evvalinFixed104.
 */
internal val evvalinFixed104Alt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_104))
}

internal val evvalinFixed105: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_105))
}

internal val evvalinFixed106: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_106))
}

internal val evvalinFixed107: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_107))
}

internal val evvalinFixed108: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_108))
}

internal val evvalinFixed109: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_109))
}

internal val evvalinFixed110: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_110))
}

internal val evvalinFixed113: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_113))
}

internal val evvalinFixed118: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_118))
}

internal val evvalinFixed119: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_119))
}

internal val evvalinFixed164: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_164))
}

/**
 * This is a separate instance showing the same text as evvalinFixed164.
 */
internal val evvalinFixed164Alt: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_164))
}

internal val evvalinFixed168: @Composable (ColumnScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_168))
}

internal val evvalinFixed171: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_171))
}

internal val evvalinFixed172: @Composable (() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_172))
}

internal val evvalinFixed173: @Composable (RowScope.() -> Unit) = {
    Text(text = AppText.string(R.string.evvalin_fixed_173))
}

internal val evvalinFixed174: @Composable (RowScope.() -> Unit) = {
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
