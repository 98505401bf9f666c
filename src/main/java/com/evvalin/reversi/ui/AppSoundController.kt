/*
 * Plays short game sounds through one SoundPool and queues any request made before its sample has
 * loaded. All samples start loading when the controller is built. The load-complete listener
 * records each ready id and replays the queue. play either plays at once or queues, and release
 * frees the pool and empties both collections.
 */
package com.evvalin.reversi.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.evvalin.reversi.R

class AppSoundController(context: Context) {
    /**
     * At most four sounds play at the same time, tagged as game sonification audio.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val loadedSoundIds = mutableSetOf<Int>()
    /**
     * Effects requested before their sample was ready, kept in request order and with duplicates,
     * so each request plays once when ready.
     */
    private val pendingEffects = ArrayDeque<SoundEffect>()
    /**
     * Each load call returns a sample id immediately while loading continues asynchronously, so a
     * mapped id is not yet playable.
     */
    private val soundMap = mapOf(
        SoundEffect.BUTTON_CLICK to soundPool.load(context, R.raw.button_click, 1),
        SoundEffect.GAME_START to soundPool.load(context, R.raw.sound_game_start, 1),
        SoundEffect.MOVE to soundPool.load(context, R.raw.piece_place, 1),
        SoundEffect.WIN to soundPool.load(context, R.raw.game_win, 1),
        SoundEffect.LOSE to soundPool.load(context, R.raw.game_lose, 1),
        SoundEffect.DRAW to soundPool.load(context, R.raw.game_draw, 1),
        SoundEffect.CONNECT to soundPool.load(context, R.raw.sound_connect, 1),
        SoundEffect.DISCONNECT to soundPool.load(context, R.raw.sound_disconnect, 1),
        SoundEffect.INVALID_MOVE to soundPool.load(context, R.raw.invalid_move, 1),
        SoundEffect.PAIRING_REQUEST to soundPool.load(context, R.raw.sound_pairing_request, 1),
        SoundEffect.TURN_SKIPPED to soundPool.load(context, R.raw.sound_turn_skipped, 1),
        SoundEffect.SYNC_COMPLETE to soundPool.load(context, R.raw.sound_sync_complete, 1),
        SoundEffect.SURRENDER to soundPool.load(context, R.raw.sound_surrender, 1),
        SoundEffect.CREATE_ROOM to soundPool.load(context, R.raw.sound_create_room, 1),
        SoundEffect.SEARCH_ROOM to soundPool.load(context, R.raw.sound_search_room, 1),
        SoundEffect.MORE_ACTIONS to soundPool.load(context, R.raw.sound_more_actions, 1),
        SoundEffect.REVIEW_OPEN to soundPool.load(context, R.raw.sound_review_open, 1),
        SoundEffect.RESULT_OPEN to soundPool.load(context, R.raw.sound_result_open, 1),
        SoundEffect.REQUEST_SYNC to soundPool.load(context, R.raw.sound_request_sync, 1),
        SoundEffect.RECOVER_CONNECTION to soundPool.load(context, R.raw.sound_recover_connection, 1)
    )

    init {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                loadedSoundIds.add(sampleId)
                playPending()
            }
        }
    }

    fun play(effect: SoundEffect) {
        val sampleId = soundMap[effect] ?: return
        if (sampleId in loadedSoundIds) {
            // Full volume on both channels, priority 1, no looping, normal playback rate.
            soundPool.play(sampleId, 1f, 1f, 1, 0, 1f)
        } else {
            pendingEffects.add(effect)
        }
    }

    fun release() {
        soundPool.release()
        loadedSoundIds.clear()
        pendingEffects.clear()
    }

    private fun playPending() {
        if (pendingEffects.isEmpty()) {
            return
        }
        // The queue is copied and cleared before replay because play re-adds effects whose samples
        // are still loading, and those would otherwise be appended to the deque while it is being
        // iterated.
        val pending = pendingEffects.toList()
        pendingEffects.clear()
        pending.forEach(::play)
    }
}
