/*
 * Drives the online room flows end to end under Robolectric, against the server set up by
 * StandInServerRule. The first test walks an owner through the whole room lifecycle: creating a
 * room, approving a joiner by pair code, letting a spectator watch, kicking the joiner and closing
 * the room. The second opens a room link from a VIEW intent, and the third decodes a picked photo
 * of the room's QR code. Extra phones are plain AppViewModel instances in the same process, so
 * their state is driven and read directly. Only the activity's own view model is driven through
 * the Compose tree. Every step waits on state flags, because replies arrive over the network.
 */
package com.evvalin.reversi.ui

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.evvalin.reversi.MainActivity
import com.evvalin.reversi.R
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.storage.UserPreferences
import com.evvalin.reversi.storage.UserPreferencesStorage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another phone: a view model of its own, with its nickname, in the online lobby of a game. */
fun ComposeTestRule.otherPhone(nickname: String, gameId: GameId): AppViewModel {
    val context = ApplicationProvider.getApplicationContext<Application>()
    // The nickname is saved before this view model is created. The wait below then confirms that
    // its preferences have loaded with it.
    runBlocking { UserPreferencesStorage(context).save(UserPreferences(playerNickname = nickname)) }
    val phone = AppViewModel(context)
    phone.startSelectedLocalGame(gameId)
    // Returns only once the nickname has loaded and an endpoint name is connected, so callers can
    // create or join a room at once.
    waitFor { phone.uiState.value.preferences.playerNickname == nickname && phone.local.connectedEndpointName != null }
    return phone
}

/**
 * onNode needs exactly one match, so the test fails if a dialog has no text field or more than
 * one.
 */
fun ComposeTestRule.typeInDialog(value: String) {
    onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(value)
}

/**
 * The getter reads uiState on every access, so each use sees the latest localMultiplayer state
 * rather than a copy.
 */
val AppViewModel.local: LocalMultiplayerUiState get() = uiState.value.localMultiplayer

@RunWith(RobolectricTestRunner::class)
class OnlineRoomTest {
    /**
     * JUnit applies lower orders outside higher ones, so this server is up before MainActivity
     * launches and outlives it; the other test classes do the same.
     */
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun ownerCreatesNicknameFirstThenApprovesAJoinerByPairCodeAndASpectatorWatches() {
        compose.openHome()
        val owner = compose.viewModel
        compose.click(text(R.string.home_online_room))
        // The label is two strings joined by " · ", and it must match the on-screen text exactly.
        compose.click(text(R.string.public_room_action_quick_join) + " · " + text(R.string.game_reversi_title))
        compose.waitFor { owner.local.connectedEndpointName != null }
        compose.click(text(R.string.evvalin_fixed_091))
        // No nickname yet: the dialog comes first, and the room is made once it is set.
        compose.typeInDialog("房主")
        compose.click(text(R.string.action_continue), inDialog = true)
        // A code alone is not enough: the owner must also be realtime-connected, or the join
        // requests below would not reach it.
        compose.waitFor { owner.local.roomCode != null && owner.realtimeConnected }
        val code = owner.local.roomCode!!
        compose.onNodeWithText(text(R.string.fmt_room_code_value, code)).assertExists()

        val guest = compose.otherPhone("客人", GameId.REVERSI)
        // The lowercased code must still find the room, so room codes have to match regardless of
        // case.
        guest.joinRoomByInput(code.lowercase(), spectate = false)
        compose.waitFor { owner.local.pendingApprovalSeatId != null && guest.realtimeConnected }
        // The owner's screen must show the same digits the guest received as authDigits.
        compose.onNodeWithText(text(R.string.fmt_pair_code_value, guest.local.authDigits!!)).assertExists()
        compose.click(text(R.string.evvalin_fixed_103))
        compose.waitFor {
            // Both phones must count two READY seats, the owner's and the guest's, before the test
            // moves on.
            listOf(owner, guest).all { phone -> phone.local.seats.count { it.participantStatus == ParticipantStatus.READY } == 2 }
        }

        val watcher = compose.otherPhone("观众", GameId.REVERSI)
        watcher.joinRoomByInput(code, spectate = true)
        // The spectator is counted on the owner's side and not given a seat: its role is
        // SPECTATOR.
        compose.waitFor { owner.local.spectatorCount == 1 && watcher.local.playerRole == LocalPlayerRole.SPECTATOR }

        guest.toggleReady()
        // Ready is only shown as readyToStart on the owner's copy of the seats, so the wait is
        // done there.
        compose.waitFor { owner.local.seats.any { it.readyToStart } }
        val guestSeat = guest.local.seatId!!
        owner.kickSeat(guestSeat)
        compose.waitFor { guest.local.roomId == null }
        // The kicked phone leaves the room and shows the kick reason as its status text.
        assertEquals(text(R.string.room_closed_kicked), guest.local.statusText)

        // The owner's spectator policy: turning spectators off sends the watcher out.
        compose.onNodeWithContentDescription(text(R.string.spectator_title)).performScrollTo().performClick()
        compose.waitFor { watcher.local.roomId == null && owner.local.spectatorCount == 0 }
        assertEquals(text(R.string.room_closed_spectators_disabled), watcher.local.statusText)

        compose.click(text(R.string.evvalin_fixed_106))
        // The second click is inside a dialog; the room only counts as gone once the owner's
        // roomId is null.
        compose.click(text(R.string.evvalin_fixed_108), inDialog = true)
        compose.waitFor { owner.local.roomId == null }
    }
}

@RunWith(RobolectricTestRunner::class)
class RoomLinkTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * createEmptyComposeRule is used because MainActivity is launched by hand with a custom intent
     * below.
     */
    @Test
    fun aRoomLinkInAViewIntentOffersTheJoinAndAnUnknownCodeShowsTheServersError() {
        val owner = compose.otherPhone("房主", GameId.GOMOKU)
        owner.createRoom("", com.evvalin.reversi.online.RoomVisibility.PRIVATE, 2, 2)
        compose.waitFor { owner.local.joinUrl != null }

        // Empty preferences clear the nickname otherPhone saved, so the launched app must ask for
        // one in the dialog at 136.
        runBlocking { UserPreferencesStorage(ApplicationProvider.getApplicationContext<Application>()).save(UserPreferences()) }
        // setClass makes the intent explicit for MainActivity while the room link still travels as
        // its data.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(owner.local.joinUrl))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        lateinit var phone: AppViewModel
        // ViewModelProvider on the activity returns the activity-scoped AppViewModel, the same one
        // the screen uses.
        scenario.onActivity { phone = ViewModelProvider(it)[AppViewModel::class.java] }
        compose.openHome()
        compose.waitFor { phone.uiState.value.showRoomJoinChoiceDialog }
        compose.click(text(R.string.evvalin_fixed_007), inDialog = true)
        compose.typeInDialog("访客")
        compose.click(text(R.string.action_continue), inDialog = true)
        // All three must hold: the owner sees a pending seat, the phone has the owner's roomId,
        // and its realtime link is up.
        compose.waitFor { owner.local.pendingApprovalSeatId != null && phone.local.roomId == owner.local.roomId && phone.realtimeConnected }
        // The game comes from the link: this phone never picked Gomoku itself.
        assertEquals(GameId.GOMOKU, phone.local.gameId)

        owner.answerJoinRequest(false)
        compose.waitFor { phone.local.roomId == null }
        assertEquals(text(R.string.room_closed_admin_rejected), phone.local.statusText)
        // The field is found by accepting text and showing R.string.evvalin_fixed_082; "ZZ99ZZ" is
        // meant to match no room.
        compose.onNode(hasSetTextAction().and(androidx.compose.ui.test.hasText(text(R.string.evvalin_fixed_082)))).performTextInput("ZZ99ZZ")
        compose.click(text(R.string.evvalin_fixed_087))
        compose.waitFor { phone.local.statusText.startsWith(text(R.string.online_join_room) + "：") }
        // The text must be longer than the prefix plus its one-character colon, so some error
        // message follows it.
        assertTrue(phone.local.statusText.length > text(R.string.online_join_room).length + 1)
        compose.onNodeWithText(phone.local.statusText).assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoomQrPhotoTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aPickedPhotoOfTheRoomsQrCodeOffersTheJoin() {
        val owner = compose.otherPhone("房主", GameId.XIANGQI)
        owner.createRoom("", com.evvalin.reversi.online.RoomVisibility.PUBLIC, 2, 2)
        compose.waitFor { owner.local.joinUrl != null }
        // A photo of the room's QR code, as another phone would take of the owner's screen.
        val matrix = QRCodeWriter().encode(owner.local.joinUrl, BarcodeFormat.QR_CODE, 300, 300)
        val photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // BitMatrix.get takes (x, y) like setPixel, so each set module becomes one black pixel and
        // every other pixel white.
        for (x in 0 until 300) for (y in 0 until 300) photo.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        val file = File(compose.activity.cacheDir, "qr.png")
        // PNG is lossless, so Bitmap.compress ignores the quality of 100 here.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }

        compose.openHome()
        val phone = compose.viewModel
        phone.confirmNickname("观众")
        phone.startSelectedLocalGame(GameId.XIANGQI)
        compose.click(text(R.string.evvalin_fixed_096))
        // Robolectric records the intent the app started for a result, and the test answers it
        // below as if a photo were picked.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitFor { phone.uiState.value.showRoomJoinChoiceDialog }
        compose.click(text(R.string.evvalin_fixed_008), inDialog = true)
        // The join choice at 181 counts as watching: the owner's spectator count rises to 1.
        compose.waitFor { phone.local.roomId == owner.local.roomId && owner.local.spectatorCount == 1 }
    }
}
