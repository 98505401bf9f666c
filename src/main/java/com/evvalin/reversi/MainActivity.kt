/*
 * The activity shows a timed splash and then the main Compose app, both sharing one
 * activity-scoped view model. Incoming VIEW or SEND intents are reduced to trimmed, non-blank text
 * and passed to that view model. The splash flag lives in saveable state, so a configuration
 * change does not replay it once it has finished.
 */
package com.evvalin.reversi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.evvalin.reversi.ui.AppViewModel
import com.evvalin.reversi.ui.EvvaLinApp
import kotlinx.coroutines.delay

/**
 * The app's one activity: the splash, then EvvaLinApp. Room-join text from a VIEW or SEND intent
 * goes to the view model, at creation and on each new intent.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the activity still holds the same launch intent,
        // so reading it again would forward the same join content a second time.
        if (savedInstanceState == null) {
            intent.roomJoinContentOrNull()?.let(viewModel::handleIncomingRoomContent)
        }
        setContent {
            // rememberSaveable keeps this flag across rotation and recreation; plain remember
            // would reset it to true and show the splash again.
            var showSplash by rememberSaveable { mutableStateOf(true) }
            if (showSplash) {
                GameLaunchSplash(onFinished = { showSplash = false })
            } else {
                EvvaLinApp(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the one
        // that launched the activity.
        setIntent(intent)
        intent.roomJoinContentOrNull()?.let(viewModel::handleIncomingRoomContent)
    }
}

// Extracts trimmed room-join text from a VIEW (data URI) or SEND (shared text) intent.
private fun Intent?.roomJoinContentOrNull(): String? {
    val incoming = this ?: return null
    return when (incoming.action) {
        // VIEW carries its content as a data URI string; blank or missing data yields null, so
        // nothing is forwarded.
        Intent.ACTION_VIEW -> incoming.dataString?.trim()?.takeIf { it.isNotBlank() }
        Intent.ACTION_SEND -> incoming.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotBlank() }
        else -> null
    }
}

@Composable
private fun GameLaunchSplash(onFinished: () -> Unit) {
    // Keyed on Unit, so the timer starts once when the splash enters composition; if the activity
    // is recreated mid-splash, the full 1.6-second delay starts over.
    LaunchedEffect(Unit) {
        delay(1_600)
        onFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF13261D),
                        Color(0xFF0E1E17),
                        Color(0xFF09140F),
                    ),
                )
            )
    ) {
        // Fills the width inside 28 dp padding but never exceeds 520 dp, so phones scale the logo
        // down and tablets cap it.
        Image(
            painter = painterResource(id = R.drawable.ic_splash_logo),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .sizeIn(maxWidth = 520.dp, maxHeight = 520.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
