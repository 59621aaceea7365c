package qa.tab.walkietalkie.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.CrashHandler
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.data.api.resolveUrl
import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.audio.PTTSounds
import qa.tab.walkietalkie.data.audio.WavWriter
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.data.models.Message

/**
 * Channel detail screen state. Handles:
 *  - Chat message history + message send + attachment upload
 *  - Walkie-PTT live voice streaming (mic PCM chunks → socket)
 *  - Chat-tab voice note (toggle recorder → upload as .m4a)
 */
class ChannelDetailViewModel(internal val channelId: Int) : ViewModel() {

    companion object {
        /** Makes the view model of one channel (its constructor takes the channel id). */
        fun factory(channelId: Int): ViewModelProvider.Factory = viewModelFactory { initializer { ChannelDetailViewModel(channelId) } }
    }

    internal val app = WalkieTalkieApp.instance
    private val api = app.apiClient
    private val socket = app.socket
    private val audio = app.audio

    private val _channel = MutableStateFlow<Channel?>(null)
    val channel = _channel.asStateFlow()

    internal val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages = _messages.asStateFlow()

    /**
     * Own socket events are filtered by comparing against this id, so it must be set before
     * observeSocket. Until then, the comparisons use 0.
     */
    var currentUserId: Int = 0

    /** userId → displayName currently talking on the channel. */
    internal val _activeTalkers = MutableStateFlow<Map<Int, String>>(emptyMap())
    val activeTalkers = _activeTalkers.asStateFlow()

    /** Display names of users currently typing in the chat tab. */
    internal val _typingUsers = MutableStateFlow<Set<String>>(emptySet())
    val typingUsers = _typingUsers.asStateFlow()

    /** Count of messages received while the chat tab was not active.
     *  Reset by [markChatRead] when the user flips to the chat tab. */
    internal val _unreadChatCount = MutableStateFlow(0)
    val unreadChatCount = _unreadChatCount.asStateFlow()
    /**
     * Written by markChatRead and markChatInactive, and read by the newMessage collector.
     */
    @Volatile
    var isChatTabActive = false

    val isRecording: StateFlow<Boolean> = app.liveAudio.isCapturing   // walkie live PCM capture

    val chatVoiceRecording: StateFlow<Boolean> = audio.isRecording    // chat voice-note recorder
    val recordingDuration = audio.recordingDuration

    val playingId: StateFlow<Int?> = audio.currentlyPlayingId

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private var pttStartAt: Long = 0

    /**
     * On failure, the error is only logged: the channel stays null and the messages keep their
     * previous value. A successful listMessages replaces the whole list.
     */
    fun load() {
        viewModelScope.launch {
            try {
                val channelResp = api.getChannel(channelId)
                _channel.value = channelResp.channel
                _messages.value = api.listMessages(channelId)
            } catch (e: Exception) {
                Log.e("ChannelDetailVM", "load", e)
            }
        }
    }

    /**
     * Join the channel, register all socket listeners and prepare live
     * playback. [cleanup] undoes this when leaving.
     */
    fun observeSocket() {
        socket.reconnectIfNeeded()
        socket.joinChannel(channelId)
        // A failed prepare is not fatal here. Playback is attempted again on each voice_start.
        if (!app.liveAudio.preparePlayback()) {
            Log.w("ChannelDetailVM", "liveAudio.preparePlayback() failed — voice chunks will retry on demand")
        }
        // Pre-warm live audio capture ahead of the first PTT.
        app.liveAudio.preWarm()

        viewModelScope.launch { socket.newMessage.collect(ChannelDetailMessageCollector(this@ChannelDetailViewModel)) }
        // A message was deleted; drop it from local state.
        viewModelScope.launch { socket.messageDeleted.collect(ChannelDetailMessageDeletedCollector(this@ChannelDetailViewModel)) }
        val talkerAdded = ChannelDetailVoiceTalkersAddHandler(this)
        viewModelScope.launch { socket.voiceStart.collectLatest { talkerAdded(it) } }
        val talkerRemoved = ChannelDetailVoiceTalkersRemoveHandler(this)
        viewModelScope.launch { socket.voiceEnd.collectLatest { talkerRemoved(it) } }
        // Typing indicator — flow into _typingUsers.
        val typing = ChannelDetailTypingHandler(this)
        viewModelScope.launch { socket.typing.collectLatest { typing(it) } }
        // A transmission was force-stopped: the target leaves the talkers, and stops if it is us.
        val forcedStop = ChannelDetailForcedStopHandler(this)
        viewModelScope.launch { socket.voiceForcedStop.collectLatest { forcedStop(it) } }

        // Someone else is holding the mic.
        val voiceBlocked = ChannelDetailVoiceBlockedHandler(this)
        viewModelScope.launch {
            socket.voiceBlocked.collectLatest { ev ->
                voiceBlocked(ev)
                if (ev.channelId != channelId) return@collectLatest
                val other = ev.currentSpeakerName
                if (other != null) {
                    // The speaker's name can arrive without an id. In that case only the error is
                    // shown and the talker map is left unchanged.
                    if (ev.currentSpeakerId != null) {
                        _activeTalkers.value = _activeTalkers.value + (ev.currentSpeakerId to other)
                    }
                    audio.playFailureDouble()
                    _errorMessage.value = "$other تتحدث الآن"
                } else {
                    audio.playFailureDouble()
                    _errorMessage.value = "القناة مشغولة"
                }
            }
        }

        // Socket just reconnected after a drop: re-join the channel room and
        // reset local transient state, stopping any capture still running.
        viewModelScope.launch { socket.reconnected.collect(ChannelDetailLoadCollector(this@ChannelDetailViewModel)) }
        viewModelScope.launch {
            // Uses collect rather than collectLatest, so each reconnect's rejoin runs to
            // completion.
            socket.reconnected.collect {
                socket.joinChannel(channelId)
                if (app.liveAudio.isCapturing.value) {
                    app.liveAudio.stopPcmRecording()
                    app.liveAudio.stopCapture()
                }
                pttStartAt = 0
                // Every talker is cleared, because any voice_end missed during the drop would
                // otherwise leave a speaker listed.
                _activeTalkers.value = emptyMap()
            }
        }
    }

    /**
     * The socket collectors are not cancelled here. They end when viewModelScope is cancelled as
     * the ViewModel is cleared.
     */
    fun cleanup() {
        // Leave the channel room, stop playback and release the pre-warmed capture.
        socket.leaveChannel(channelId)
        audio.stopPlayback()
        app.liveAudio.releasePrewarm()
    }

    /** User opened the chat tab — zero the unread counter. */
    fun markChatRead() {
        isChatTabActive = true
        _unreadChatCount.value = 0
    }

    /** User flipped away from chat — resume counting incoming messages. */
    fun markChatInactive() {
        isChatTabActive = false
    }

    fun startPtt() {
        Log.i("WTPtt", "startPtt fired")
        CrashHandler.crumb("startPtt: fired (channel=$channelId)")
        // Play the start tone before touching the socket; a failing tone must not stop PTT.
        try {
            PTTSounds.playStart(app)
        } catch (e: Exception) {
            Log.w("WTPtt", "playStart threw", e)
            CrashHandler.crumb("startPtt: playStart threw ${e.javaClass.simpleName}")
        }
        // The start time is set before the coroutine runs, so the reported duration also includes
        // any reconnect time.
        pttStartAt = System.currentTimeMillis()
        viewModelScope.launch {
          try {
            socket.reconnectIfNeeded()

            // Stream PCM chunks straight to the socket.
            val liveAudio: LiveAudioEngine = app.liveAudio
            // The chunk handler is installed before capture starts, so the first chunks already
            // have somewhere to go. A chunk that fails to send is logged and dropped, and it never
            // stops the stream.
            liveAudio.setOnChunk { data, seq ->
                try {
                    socket.emitVoiceData(channelId, data, seq)
                } catch (e: Exception) {
                    Log.w("WTPtt", "emitVoiceData threw", e)
                }
            }
            try {
                // voice_start goes out before capture starts, so no voice chunk is emitted ahead
                // of it.
                socket.emitVoiceStart(channelId)
            } catch (e: Exception) {
                Log.w("WTPtt", "emitVoiceStart threw", e)
            }
            if (liveAudio.startCapture()) {
                liveAudio.startPcmRecording()
            } else {
                Log.e("WTPtt", "live.startCapture returned false — mic unavailable")
                // voice_start was already sent; roll it back so we don't stay in activeTalkers.
                try {
                    // A duration of 0.0 marks a transmission that never carried audio.
                    socket.emitVoiceEnd(channelId, 0.0)
                } catch (e: Exception) {
                    Log.e("WTPtt", "rollback emitVoiceEnd ALSO failed — user may be stuck in activeTalkers", e)
                }
                pttStartAt = 0L
                _errorMessage.value = "تعذر الوصول إلى الميكروفون. تأكد من الصلاحيات وحاول مرة أخرى."
            }
          } catch (e: Exception) {
              Log.e("WTPtt", "startPtt fatal", e)
              pttStartAt = 0L
              _errorMessage.value = e.message ?: "فشل تشغيل المكالمة الصوتية"
          }
        }
    }

    fun endPtt() {
        Log.i("WTPtt", "endPtt fired")
        PTTSounds.playEnd(app)
        // Duration is read here, before the coroutine starts, so time spent waiting to run the
        // upload is not counted. For example, a start at 10_000 ms and an end at 12_500 ms gives
        // 2.5 s.
        val dur = (System.currentTimeMillis() - pttStartAt) / 1000.0
        viewModelScope.launch {
            try {
                // The PCM buffer is taken before capture is stopped, so the chunks recorded during
                // this press are returned.
                val pcm = app.liveAudio.stopPcmRecording()
                // Release capture until the next PTT.
                app.liveAudio.stopCapture()
                try {
                    socket.emitVoiceEnd(channelId, dur)
                } catch (e: Exception) {
                    Log.w("WTPtt", "emitVoiceEnd threw", e)
                }
                // Only a non-empty recording of at least half a second is uploaded. Shorter taps
                // still send voice_end but leave no chat message.
                if (pcm != null && pcm.isNotEmpty() && dur >= 0.5) {
                    // The file name carries a timestamp, so two uploads in flight never write to
                    // the same cache file.
                    val tmp = File(app.cacheDir, "ptt-${System.currentTimeMillis()}.wav")
                    try {
                        WavWriter.write(
                            pcm,
                            tmp,
                            app.liveAudio.pcmSampleRate,
                            app.liveAudio.pcmChannels,
                            app.liveAudio.pcmBitsPerSample,
                        )
                        val saved = app.apiClient.sendVoice(
                            channelId,
                            tmp,
                            dur,
                            "audio/wav",
                            "ptt.wav",
                            true,
                        )
                        // The socket's newMessage collector may already have added this message,
                        // so it is only appended when its id is not in the list yet.
                        if (_messages.value.none { it.id == saved.id }) {
                            _messages.value = _messages.value + saved
                        }
                    } catch (e: Exception) {
                        Log.w("WTPtt", "ptt upload failed", e)
                    } finally {
                        // The temp WAV is deleted whether the upload succeeds or fails.
                        runCatching { tmp.delete() }
                    }
                }
            } catch (e: Exception) {
                Log.e("WTPtt", "endPtt fatal", e)
            }
        }
    }

    /** Toggle the chat composer's voice-note recorder. `second` of the
     *  returned Pair is the duration in seconds. */
    fun toggleChatVoiceRecord() {
        if (audio.isRecording.value) {
            viewModelScope.launch {
                val result = audio.stopRecording()
                PTTSounds.playEnd(app)
                // Voice notes under half a second are not uploaded.
                if (result != null && result.second >= 0.5) {
                    val (file, dur) = result
                    try {
                        val saved = app.apiClient.sendVoice(
                            channelId,
                            file,
                            dur,
                            "audio/mp4",
                            "voice.m4a",
                        )
                        if (_messages.value.none { it.id == saved.id }) {
                            _messages.value = _messages.value + saved
                        }
                    } catch (e: Exception) {
                        Log.w("WTChatVoice", "upload failed", e)
                    } finally {
                        // The recorded file is deleted after every upload attempt.
                        runCatching { file.delete() }
                    }
                } else {
                    // A note too short to send is deleted as well.
                    result?.let { runCatching { it.first.delete() } }
                }
            }
        } else {
            PTTSounds.playStart(app)
            audio.startRecording()
        }
    }

    /** Clears the current error message. */
    fun clearError() { _errorMessage.value = null }

    /** Application context, used for resolving string resources. */
    private val appCtx: Context get() = app.applicationContext

    fun sendMessage(content: String) {
        viewModelScope.launch {
            try {
                api.sendMessage(channelId, content)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("WTChannelDetail", "sendMessage failed", e)
                _errorMessage.value = appCtx.getString(
                    R.string.error_send_failed,
                    e.message?.take(100) ?: e.javaClass.simpleName,
                )
            }
        }
    }

    fun sendAttachment(bytes: ByteArray, fileName: String, mimeType: String) {
        viewModelScope.launch {
            try {
                api.sendAttachment(channelId, bytes, fileName, mimeType)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("WTChannelDetail", "sendAttachment failed ($mimeType, ${bytes.size} bytes)", e)
                _errorMessage.value = appCtx.getString(
                    R.string.error_upload_failed,
                    e.message?.take(100) ?: e.javaClass.simpleName,
                )
            }
        }
    }

    /** Propagate the user's composer typing state to the socket. */
    fun setTyping(isTyping: Boolean) {
        socket.setTyping(channelId, isTyping)
    }

    fun playVoice(message: Message) {
        // Messages whose file path doesn't resolve to a URL are ignored.
        val url = message.filePath.resolveUrl() ?: return
        // Tapping the message that is playing stops it. Tapping any other message starts that one
        // instead.
        if (playingId.value == message.id) {
            audio.stopPlayback()
        } else {
            audio.play(url, message.id)
        }
    }

    /** Mute this channel, optionally for [durationMinutes]; failures surface
     *  as an error message. */
    fun muteChannel(durationMinutes: Int?) {
        viewModelScope.launch {
            try {
                val res = api.muteChannel(channelId, durationMinutes)
                // If the channel hasn't loaded yet, it stays null and the mute result is not kept.
                _channel.value = _channel.value?.copy(isMuted = res.isMuted)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ChannelDetailVM", "muteChannel failed", e)
                // An ApiError's message is preferred, then any exception message, then the class
                // name.
                _errorMessage.value = (e as? ApiError)?.message
                    ?: e.message ?: e.javaClass.simpleName
            }
        }
    }

    /** Admin action: force-stop [targetUserId]'s transmission on this channel. */
    fun forceStopSpeaker(targetUserId: Int) {
        viewModelScope.launch {
            socket.forceVoiceStop(channelId, targetUserId)
        }
    }

    /**
     * Delete a message from the chat list. Optimistic removal: drop the
     * row locally first, then fire the API call and roll back on
     * failure, reporting the error through [onError].
     */
    fun deleteMessage(messageId: Int, onError: (String) -> Unit = {}) {
        // The list before removal is kept so a failed delete can put the message back in its place.
        val snapshot = _messages.value
        val index = snapshot.indexOfFirst { it.id == messageId }
        _messages.value = snapshot.filterNot { it.id == messageId }
        viewModelScope.launch {
            try {
                app.apiClient.deleteMessage(messageId)
            } catch (e: Exception) {
                Log.w("ChannelDetailVM", "deleteMessage failed", e)
                // Messages that arrived meanwhile stay.
                if (index >= 0) _messages.value = _messages.value.toMutableList().apply { add(minOf(index, size), snapshot[index]) }
                onError(
                    (e as? ApiError)?.message
                        ?: e.message
                        ?: appCtx.getString(R.string.error_delete_failed)
                )
            }
        }
    }

    /**
     * Patch the matching message row in the in-memory list with its
     * transcription text.
     */
    fun applyTranscription(messageId: Int, text: String) {
        // An id that matches no message leaves the list as it is.
        _messages.value = _messages.value.map { if (it.id == messageId) it.copy(transcription = text) else it }
    }
}
