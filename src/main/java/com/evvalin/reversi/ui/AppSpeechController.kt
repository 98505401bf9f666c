/*
 * Wraps Android TextToSpeech so the app can speak text and choose engine, voice, rate and pitch,
 * and publishes readiness and the selectable engines and voices through a StateFlow. Construction
 * starts an engine, and onInit then marks it ready, applies the desired settings, refreshes the
 * state and replays text queued while it was not ready. applySettings stores the desired values
 * and rebuilds the engine only when the engine package changes; otherwise it applies them at once
 * if ready. release shuts the engine down and clears readiness.
 */
package com.evvalin.reversi.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Passes itself as the init listener to every TextToSpeech it creates, so onInit runs after each
 * recreateTextToSpeech.
 */
class AppSpeechController(
    context: Context,
) : TextToSpeech.OnInitListener {
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(TtsControllerState())
    val state: StateFlow<TtsControllerState> = _state.asStateFlow()

    private data class PendingUtterance(
        val text: String,
        val interrupt: Boolean,
    )

    private var textToSpeech: TextToSpeech? = null
    /**
     * True only after a successful onInit; cleared by recreateTextToSpeech, release and a failed
     * init, and while false speak queues text instead of speaking it.
     */
    private var ready: Boolean = false
    /**
     * Null selects the system default engine; applySettings turns blank names into null.
     */
    private var desiredEnginePackageName: String? = null
    private var desiredVoiceName: String? = null
    /**
     * Starts at 2, the upper end of the range applySettings clamps to.
     */
    private var desiredSpeechRate: Float = 2f
    private var desiredSpeechPitch: Float = 1f
    /**
     * Holds text given to speak before the engine is ready; it is replayed in order by
     * playPendingUtterances.
     */
    private val pendingUtterances = ArrayDeque<PendingUtterance>()
    private var utteranceCounter = 0L

    init {
        recreateTextToSpeech()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true
            applyCurrentSettings()
            attachProgressListener()
            updateState()
            playPendingUtterances()
        } else {
            ready = false
            updateState()
        }
    }

    fun applySettings(
        enginePackageName: String?,
        voiceName: String?,
        speechRate: Float,
        speechPitch: Float,
    ) {
        // The follow-system-default option built in buildEngineOptions has an empty package name,
        // which becomes null here and so matches the default engine.
        val targetEngine = enginePackageName?.takeIf(String::isNotBlank)
        desiredVoiceName = voiceName?.takeIf(String::isNotBlank)
        // Clamped to 0.5..2.0, e.g. 3.0 becomes 2.0 and 0.1 becomes 0.5.
        desiredSpeechRate = speechRate.coerceIn(0.5f, 2.0f)
        desiredSpeechPitch = speechPitch.coerceIn(0.5f, 2.0f)

        // Rebuilding is enough because the new engine's onInit applies the stored voice, rate and
        // pitch.
        if (desiredEnginePackageName != targetEngine) {
            desiredEnginePackageName = targetEngine
            recreateTextToSpeech()
            return
        }

        // Stored values are applied later by onInit.
        if (!ready) {
            return
        }

        applyCurrentSettings()
        updateState()
    }

    fun speak(
        text: String,
        interrupt: Boolean = false,
    ) {
        if (text.isBlank()) {
            return
        }
        if (!ready) {
            // An interrupting text drops earlier queued text, e.g. queuing A, B and then
            // interrupting C leaves only C.
            if (interrupt) {
                pendingUtterances.clear()
            }
            pendingUtterances += PendingUtterance(text = text, interrupt = interrupt)
            return
        }

        if (interrupt) {
            pendingUtterances.clear()
        }

        // QUEUE_FLUSH cuts off whatever the engine is speaking; QUEUE_ADD plays after it.
        textToSpeech?.speak(
            text,
            if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
            null,
            buildUtteranceId(),
        )
    }

    /**
     * After this, speak only queues text until applySettings changes the engine and a new one
     * initializes.
     */
    fun release() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        ready = false
        updateState()
    }

    private fun applyCurrentSettings() {
        val tts = textToSpeech ?: return
        tts.setSpeechRate(desiredSpeechRate)
        tts.setPitch(desiredSpeechPitch)

        // A null desired name matches no voice, so it always ends in the Chinese-locale fallback
        // below.
        val targetVoice = tts.voices?.firstOrNull { voice ->
            voice.name == desiredVoiceName
        }
        if (targetVoice != null && tts.setVoice(targetVoice) == TextToSpeech.SUCCESS) {
            return
        }

        // Requested voice unavailable: forget it and fall back to the Chinese locale.
        desiredVoiceName = null
        tts.setLanguage(Locale.CHINA)
    }

    /**
     * Engine and voice lists are filled only when the engine is ready.
     */
    private fun updateState() {
        val tts = textToSpeech
        _state.value = TtsControllerState(
            ready = ready,
            availableEngines = if (ready && tts != null) buildEngineOptions(tts) else emptyList(),
            availableVoices = if (ready && tts != null) buildVoiceOptions(tts) else emptyList(),
        )
    }

    private fun buildEngineOptions(tts: TextToSpeech): List<TtsEngineOption> {
        val engines = tts.engines ?: emptyList()
        // A missing default engine gives an empty name that matches nothing, so the generic label
        // is used.
        val defaultEnginePackage = tts.defaultEngine.orEmpty()
        val defaultEngineLabel = engines.firstOrNull { it.name == defaultEnginePackage }?.label
            ?: AppText.string(R.string.tts_default_engine_label)
        return buildList {
            add(
                TtsEngineOption(
                    packageName = "",
                    label = AppText.string(R.string.tts_follow_system_default, defaultEngineLabel),
                ),
            )
            engines.sortedBy { it.label }.forEach { engine ->
                add(
                    TtsEngineOption(
                        packageName = engine.name,
                        label = engine.label.ifBlank { engine.name },
                    ),
                )
            }
        }
    }

    private fun buildVoiceOptions(tts: TextToSpeech): List<TtsVoiceOption> {
        // Offline voices only; Chinese ones are preferred when any exist.
        val rawVoices = tts.voices?.filterNot { it.isNetworkConnectionRequired } ?: emptyList()
        val preferred = rawVoices.filter { voice ->
            voice.locale?.language == Locale.CHINESE.language
        }
        // If no offline Chinese voice exists, every offline voice is offered.
        val candidates = preferred.ifEmpty { rawVoices }
        // Sorted by locale language tag, then by voice name within a locale.
        return candidates
            .sortedWith(
                compareBy(
                    { it.locale?.toLanguageTag().orEmpty() },
                    { it.name },
                ),
            )
            .map { voice ->
                TtsVoiceOption(
                    name = voice.name,
                    label = buildString {
                        // Label reads as the locale display name, a middle dot, then the voice
                        // name.
                        append(voice.locale?.displayName ?: AppText.string(R.string.tts_system_voice))
                        append(" \u00b7 ")
                        append(voice.name)
                    },
                )
            }
    }

    private fun recreateTextToSpeech() {
        // Readiness is cleared first so speak queues text during the rebuild; the pending queue is
        // kept for the new engine's onInit.
        ready = false
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        updateState()
        textToSpeech = TextToSpeech(
            appContext,
            this,
            desiredEnginePackageName,
        )
    }

    private fun playPendingUtterances() {
        if (!ready || pendingUtterances.isEmpty()) {
            return
        }
        // Copied and cleared before replay because speak is called again; with ready true each
        // item goes straight to the engine, and an interrupt flag only flushes what it is playing.
        val queued = pendingUtterances.toList()
        pendingUtterances.clear()
        queued.forEach { utterance ->
            speak(text = utterance.text, interrupt = utterance.interrupt)
        }
    }

    private fun attachProgressListener() {
        // Every callback is a no-op.
        textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = Unit
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = Unit
        })
    }

    private fun buildUtteranceId(): String {
        // Gives each utterance a distinct id within this controller, e.g. "evvalin_tts_1",
        // "evvalin_tts_2".
        utteranceCounter += 1
        return "evvalin_tts_$utteranceCounter"
    }
}
