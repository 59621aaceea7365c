/*
 * Wraps one Socket.IO connection for the app. connect() builds a fresh socket from a token and
 * registers one handler per server event. Each handler reads the first JSONObject argument, turns
 * it into a typed value and pushes it with the non-suspending tryEmit into a hot flow that the app
 * collects. Only call-state writes to a StateFlow map instead of a SharedFlow. The outbound
 * methods build JSON payloads and emit them on the current socket. When connect() has not run, or
 * disconnect() has cleared the socket, those calls do nothing. The fields socket, lastToken,
 * joinedChannels and the connection StateFlow are shared by the lifecycle methods, the socket's
 * callback threads and the callers.
 */
package qa.tab.walkietalkie.data.socket

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import org.json.JSONObject
import qa.tab.walkietalkie.data.AppConfig
import qa.tab.walkietalkie.data.call.RtcSignalEvent
import qa.tab.walkietalkie.data.models.CallEndEvent
import qa.tab.walkietalkie.data.models.CallEvent
import qa.tab.walkietalkie.data.models.LiveLocation
import qa.tab.walkietalkie.data.models.Message
import qa.tab.walkietalkie.data.models.MessageUser

/**
 * Socket.IO клиент.
 */
class AppSocket {

    /**
     * With ignoreUnknownKeys, extra fields that the server adds to a message or location payload
     * do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * This holds the only live socket. It is null before connect() and after disconnect(). Every
     * emit goes through a safe call on it, so an emit sent while it is null is dropped.
     */
    private var socket: Socket? = null
    /**
     * Set to true by EVENT_CONNECT and to false by EVENT_DISCONNECT. disconnect() also sets it to
     * false directly, because it removes those listeners.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /** Токен авторизации последнего [connect] — для [reconnectIfNeeded]. */
    private var lastToken: String? = null

    // ── Inbound events ─────────────────────────────────────────────────────
    private val _newMessage = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    /**
     * A tryEmit into a MutableSharedFlow with a buffer returns false and drops the value once the
     * 64 slots are held by a slow collector. When nobody is collecting, the value is simply
     * discarded.
     */
    val newMessage: SharedFlow<Message> = _newMessage.asSharedFlow()

    /**
     * Emitted only when both ids arrived as positive numbers. See the message-deleted handler.
     */
    data class MessageDeletedEvent(val channelId: Int, val messageId: Int)
    private val _messageDeleted = MutableSharedFlow<MessageDeletedEvent>(extraBufferCapacity = 32)
    val messageDeleted: SharedFlow<MessageDeletedEvent> = _messageDeleted.asSharedFlow()

    /**
     * The voice-start and voice-end handlers share this type. avatar is null when the server sent
     * nothing or the literal text "null".
     */
    data class VoiceEvent(val channelId: Int, val userId: Int, val username: String, val avatar: String?)
    private val _voiceStart = MutableSharedFlow<VoiceEvent>(extraBufferCapacity = 64)
    val voiceStart: SharedFlow<VoiceEvent> = _voiceStart.asSharedFlow()
    private val _voiceEnd = MutableSharedFlow<VoiceEvent>(extraBufferCapacity = 64)
    val voiceEnd: SharedFlow<VoiceEvent> = _voiceEnd.asSharedFlow()

    /**
     * Fed by two server event names, voice-end-forced and voice-forced-stop, through the same
     * onForced handler.
     */
    data class VoiceForcedStop(val channelId: Int, val targetUserId: Int, val byUserId: Int)
    private val _voiceForcedStop = MutableSharedFlow<VoiceForcedStop>(extraBufferCapacity = 16)
    val voiceForcedStop: SharedFlow<VoiceForcedStop> = _voiceForcedStop.asSharedFlow()

    /** voice-blocked / temp-muted / voice-ban-update */
    /** Talking was refused; when someone else holds the channel, who that is. */
    data class VoiceBlocked(val channelId: Int, val reason: String, val currentSpeakerId: Int? = null, val currentSpeakerName: String? = null)
    /**
     * One stream for three server events. The reason is the server's text for voice-blocked, or
     * the fixed text "temp-muted" or "voice-ban-update" for the other two, which carry no speaker
     * fields.
     */
    private val _voiceBlocked = MutableSharedFlow<VoiceBlocked>(extraBufferCapacity = 8)
    val voiceBlocked: SharedFlow<VoiceBlocked> = _voiceBlocked.asSharedFlow()

    data class VoiceDataEvent(val channelId: Int, val userId: Int, val audioData: String, val seq: Int)
    /**
     * This has the largest buffer, 128, because it carries audio frames, which arrive far more
     * often than control events.
     */
    private val _voiceData = MutableSharedFlow<VoiceDataEvent>(extraBufferCapacity = 128)
    val voiceData: SharedFlow<VoiceDataEvent> = _voiceData.asSharedFlow()

    /** `rtc:*` сигналы звонков. */
    private val _rtcSignal = MutableSharedFlow<RtcSignalEvent>(extraBufferCapacity = 64)
    val rtcSignal: SharedFlow<RtcSignalEvent> = _rtcSignal.asSharedFlow()

    private val _locationUpdate = MutableSharedFlow<LiveLocation>(extraBufferCapacity = 64)
    val locationUpdate: SharedFlow<LiveLocation> = _locationUpdate.asSharedFlow()

    /**
     * isTyping falls back to false when the key is missing, because optBoolean returns false by
     * default.
     */
    data class TypingEvent(val channelId: Int, val userId: Int, val username: String, val isTyping: Boolean)
    private val _typing = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 64)
    val typing: SharedFlow<TypingEvent> = _typing.asSharedFlow()

    /** Статус пользователя (пресенс) */
    data class UserStatus(val userId: Int, val username: String, val status: String)
    /**
     * All three fields come from optString and optInt, so missing keys give an empty string or 0,
     * never null.
     */
    private val _userStatus = MutableSharedFlow<UserStatus>(extraBufferCapacity = 64)
    val userStatus: SharedFlow<UserStatus> = _userStatus.asSharedFlow()

    /** Каналы, в которые следует перепослать join-channel после (пере)коннекта */
    // A concurrent set: the socket's thread replays it while the app's threads join and leave.
    private val joinedChannels = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Срабатывает КАЖДЫЙ раз, когда сокет успешно (пере)подключился.
     */
    private val _reconnected = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The buffer holds one pending signal. Reconnects that come while it is full are not queued.
     */
    val reconnected: SharedFlow<Unit> = _reconnected.asSharedFlow()

    // ── Групповые звонки ───────────────────────────────────────────────────
    private val _callStarted = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)
    val callStarted: SharedFlow<CallEvent> = _callStarted.asSharedFlow()

    /** channelId → userIds участников активного звонка. */
    private val _activeCallParticipants = MutableStateFlow<Map<Int, List<Int>>>(emptyMap())
    /**
     * Replaced as a whole map on each call-state event. Because the update is copy-on-write,
     * collectors never see a map being changed.
     */
    val activeCallParticipants: StateFlow<Map<Int, List<Int>>> = _activeCallParticipants.asStateFlow()

    private val _callParticipantJoined = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)
    val callParticipantJoined: SharedFlow<CallEvent> = _callParticipantJoined.asSharedFlow()

    private val _callParticipantLeft = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)
    val callParticipantLeft: SharedFlow<CallEvent> = _callParticipantLeft.asSharedFlow()

    private val _callEnded = MutableSharedFlow<CallEndEvent>(extraBufferCapacity = 8)
    val callEnded: SharedFlow<CallEndEvent> = _callEnded.asSharedFlow()

    /**
     * This reuses VoiceDataEvent, so group-call audio frames have the same shape as push-to-talk
     * frames but travel on a separate stream.
     */
    private val _callData = MutableSharedFlow<VoiceDataEvent>(extraBufferCapacity = 128)
    val callData: SharedFlow<VoiceDataEvent> = _callData.asSharedFlow()

    // ── Уведомления админа ─────────────────────────────────────────────────
    data class AdminNotificationEvent(
        val type: String,
        val userId: Int,
        val username: String,
        val email: String,
        val phone: String?,
        val pending: Boolean,
        val viaInvite: Boolean
    )
    /**
     * The nullable phone and the defaults for missing keys are filled in by the admin-notification
     * handler.
     */
    private val _adminNotification = MutableSharedFlow<AdminNotificationEvent>(extraBufferCapacity = 16)
    val adminNotification: SharedFlow<AdminNotificationEvent> = _adminNotification.asSharedFlow()

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /**
     * Переподключает сокет последним токеном, если он не подключён.
     *
     * @return true, если сокет уже был подключён
     */
    fun reconnectIfNeeded(): Boolean {
        // Reads the field into a local once, so the null check and connected() look at the same
        // socket.
        val s = socket
        if (s != null && s.connected()) return true
        val t = lastToken
        // A reconnect goes through the full connect(). That replaces the socket, clears
        // joinedChannels and registers all handlers again. With no stored token, nothing happens.
        if (t != null) connect(t)
        // This returns false in two cases: a new connection was started, or there was no token.
        // For example, after logout() with a dropped socket it returns false and does nothing.
        return false
    }

    fun connect(token: String) {
        // Tearing down first means two sockets never feed the same flows. It also empties
        // joinedChannels, so channels joined before this call are not replayed on the new socket.
        disconnect()
        lastToken = token
        // forceNew gives this socket its own Manager instead of a cached one. Automatic
        // reconnection waits from 1000 ms, growing up to 5000 ms, between attempts.
        val opts = IO.Options.builder()
            .setForceNew(true)
            .setReconnection(true)
            .setReconnectionDelay(1000)
            .setReconnectionDelayMax(5000)
            .setPath(AppConfig.socketPath)
            // websocket — основной транспорт, polling — запасной.
            .setTransports(arrayOf("websocket", "polling"))
            // Токен передаётся в auth
            .setAuth(mapOf("token" to token))
            .build()
        // The socket exists from here on but is not yet connected. s.connect() runs only after
        // every handler below is registered.
        val s = IO.socket(AppConfig.socketURL, opts)
        socket = s

        s.on(Socket.EVENT_CONNECT) {
            _isConnected.value = true
            // Sends join-channel again for every channel joined so far, on the first connect and
            // on each automatic reconnect. This way the server-side room membership follows the
            // set.
            joinedChannels.forEach { s.emit("join-channel", it) }
            // Сообщаем подписчикам о (пере)коннекте.
            _reconnected.tryEmit(Unit)
        }
        // Only the flag changes. joinedChannels is kept so that the next EVENT_CONNECT can replay
        // it.
        s.on(Socket.EVENT_DISCONNECT) { _isConnected.value = false }
        // Connection errors are only logged. The library's reconnection settings decide what
        // happens next.
        s.on(Socket.EVENT_CONNECT_ERROR) { args -> Log.w("AppSocket", "connect_error: ${args.firstOrNull()}") }

        // ── Сообщения ──
        s.on("new-message") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // A payload that does not decode as a Message is dropped without any notice, because
            // runCatching swallows the exception.
            runCatching {
                val msg = json.decodeFromString(Message.serializer(), obj.toString())
                _newMessage.tryEmit(msg)
            }
        }
        // Удаление сообщения.
        s.on("message-deleted") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // Missing keys fall back to 0. The positive check below then drops the event, so a
            // half-formed payload never reaches collectors.
            val channelId = obj.optInt("channelId", 0)
            val messageId = obj.optInt("id", 0)
            if (channelId > 0 && messageId > 0)
                _messageDeleted.tryEmit(MessageDeletedEvent(channelId, messageId))
        }
        // ── Голос ──
        s.on("voice-start") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // user may be missing. The name then becomes empty and the avatar null, but channelId
            // and userId are still emitted.
            val user = obj.optJSONObject("user")
            _voiceStart.tryEmit(VoiceEvent(
                obj.optInt("channelId"), obj.optInt("userId"),
                user?.optString("username").orEmpty(),
                user?.optString("avatar")?.takeIf { it != "null" }
            ))
        }
        s.on("voice-end") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            val user = obj.optJSONObject("user")
            // This is built the same way as voice-start, so collectors can pair start and end
            // events by channelId and userId.
            _voiceEnd.tryEmit(VoiceEvent(
                obj.optInt("channelId"), obj.optInt("userId"),
                user?.optString("username").orEmpty(),
                user?.optString("avatar")?.takeIf { it != "null" }
            ))
        }
        s.on("voice-data") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // optString returns an empty string for a missing key, and an empty frame is skipped.
            // seq defaults to 0 when absent.
            val ad = obj.optString("audioData")
            val seq = obj.optInt("seq", 0)
            if (ad.isNotEmpty()) _voiceData.tryEmit(VoiceDataEvent(obj.optInt("channelId"), obj.optInt("userId"), ad, seq))
        }
        // «voice-end-forced» и «voice-forced-stop» обрабатываются одинаково.
        val onForced: (Array<out Any?>) -> Unit = { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _voiceForcedStop.tryEmit(VoiceForcedStop(
                    obj.optInt("channelId"),
                    obj.optInt("targetUserId"),
                    obj.optInt("byUserId")
                ))
            }
            Unit
        }
        // Both event names are bound to the same lambda, so they produce identical VoiceForcedStop
        // values.
        s.on("voice-end-forced", onForced)
        s.on("voice-forced-stop", onForced)
        // currentSpeakerId 0 or absent becomes null. The name is dropped when it is empty or the
        // literal "null", so a refusal with no current holder carries no speaker.
        s.on("voice-blocked") { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _voiceBlocked.tryEmit(VoiceBlocked(
                    obj.optInt("channelId"),
                    obj.optString("reason"),
                    obj.optInt("currentSpeakerId", 0).takeIf { it != 0 },
                    obj.optString("currentSpeakerName").takeIf { it.isNotEmpty() && it != "null" },
                ))
            }
        }
        // Only channelId is read from this payload. The reason is fixed here.
        s.on("temp-muted") { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _voiceBlocked.tryEmit(VoiceBlocked(obj.optInt("channelId"), "temp-muted"))
            }
        }
        s.on("voice-ban-update") { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _voiceBlocked.tryEmit(VoiceBlocked(obj.optInt("channelId"), "voice-ban-update"))
            }
        }
        // This is decoded through the serializer like new-message. Malformed locations are dropped
        // inside runCatching.
        s.on("location-update") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            runCatching { _locationUpdate.tryEmit(json.decodeFromString(LiveLocation.serializer(), obj.toString())) }
        }
        s.on("typing") { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _typing.tryEmit(TypingEvent(obj.optInt("channelId"), obj.optInt("userId"), obj.optString("username"), obj.optBoolean("isTyping")))
            }
        }
        // Статус пользователя.
        s.on("user-status") { args ->
            (args.firstOrNull() as? JSONObject)?.let { obj ->
                _userStatus.tryEmit(UserStatus(
                    obj.optInt("userId"),
                    obj.optString("username"),
                    obj.optString("status")
                ))
            }
        }

        // ── Групповые звонки ──
        // Активные участники звонка в канале.
        s.on("call-state") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // Example: participants [3, 7] for channelId 5 gives the entry 5 → [3, 7]. A later
            // empty or missing array for channel 5 removes that entry instead of storing an empty
            // list.
            val ids = mutableListOf<Int>()
            obj.optJSONArray("participants")?.let { a ->
                for (i in 0 until a.length()) ids.add(a.getInt(i))
            }
            // update retries the lambda if another thread changed the value in between, so
            // building a fresh map from old keeps concurrent events from overwriting each other.
            _activeCallParticipants.update { old ->
                val m = old.toMutableMap()
                if (ids.isEmpty()) m.remove(obj.optInt("channelId")) else m[obj.optInt("channelId")] = ids
                m
            }
        }
        s.on("call-started") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // startedBy is optional. Without it the starter is null. Its avatar follows the same
            // rule as the voice events: the literal "null" means no avatar.
            val starter = obj.optJSONObject("startedBy")?.let { u ->
                MessageUser(u.optInt("id"), u.optString("username"),
                    u.optString("avatar").takeIf { v -> v != "null" })
            }
            val ids = mutableListOf<Int>()
            obj.optJSONArray("participants")?.let { a ->
                for (i in 0 until a.length()) ids.add(a.getInt(i))
            }
            _callStarted.tryEmit(CallEvent(
                obj.optInt("channelId"), obj.optInt("sessionId", -1).takeIf { it != -1 },
                starter, ids))
        }
        s.on("call-participant-joined") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            val ids = mutableListOf<Int>()
            obj.optJSONArray("participants")?.let { a ->
                for (i in 0 until a.length()) ids.add(a.getInt(i))
            }
            // Join and leave events carry no starter. participants is the list the server sent,
            // parsed the same way as in call-started.
            _callParticipantJoined.tryEmit(CallEvent(
                obj.optInt("channelId"), obj.optInt("sessionId", -1).takeIf { it != -1 },
                null, ids))
        }
        s.on("call-participant-left") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            val ids = mutableListOf<Int>()
            obj.optJSONArray("participants")?.let { a ->
                for (i in 0 until a.length()) ids.add(a.getInt(i))
            }
            _callParticipantLeft.tryEmit(CallEvent(
                obj.optInt("channelId"), obj.optInt("sessionId", -1).takeIf { it != -1 },
                null, ids))
        }
        s.on("call-ended") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // duration and sessionId both become null when absent, through the -1 marker.
            _callEnded.tryEmit(CallEndEvent(
                obj.optInt("channelId"),
                obj.optInt("duration", -1).takeIf { it != -1 },
                obj.optInt("sessionId", -1).takeIf { it != -1 }))
        }
        s.on("call-data") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // This is the same check as voice-data, but frames go to callData, which keeps call
            // audio apart from push-to-talk audio.
            val ad = obj.optString("audioData")
            val seq = obj.optInt("seq", 0)
            if (ad.isNotEmpty())
                _callData.tryEmit(VoiceDataEvent(obj.optInt("channelId"), obj.optInt("userId"), ad, seq))
        }

        // ── Уведомления админа ──
        s.on("admin-notification") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // Every field has a fallback. type defaults to ADMIN_NOTIFICATION, and phone becomes
            // null when it is empty or "null".
            _adminNotification.tryEmit(
                AdminNotificationEvent(
                    type = obj.optString("type", "ADMIN_NOTIFICATION"),
                    userId = obj.optInt("userId"),
                    username = obj.optString("username", ""),
                    email = obj.optString("email", ""),
                    phone = obj.optString("phone").takeIf { it.isNotEmpty() && it != "null" },
                    pending = obj.optBoolean("pending", false),
                    viaInvite = obj.optBoolean("viaInvite", false)
                )
            )
        }

        // ── Сигналы звонков rtc:* ──
        s.on("rtc:incoming") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // Without a from object, the caller id falls back to 0 and the name to an empty
            // string. The event is still emitted.
            val from = obj.optJSONObject("from")
            _rtcSignal.tryEmit(
                RtcSignalEvent.Incoming(
                    callId = obj.optString("callId"),
                    fromId = from?.optInt("id") ?: 0,
                    fromName = from?.optString("username") ?: "",
                    fromAvatar = from?.optString("avatar")?.takeIf { it.isNotEmpty() && it != "null" },
                    video = obj.optBoolean("video", false)
                )
            )
        }
        s.on("rtc:ringing") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                // Ringing, accepted, rejected, canceled, timeout and busy each carry only callId.
                // When it is missing, it arrives as an empty string.
                _rtcSignal.tryEmit(RtcSignalEvent.Ringing(it.optString("callId")))
            }
        }
        s.on("rtc:accepted") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Accepted(it.optString("callId")))
            }
        }
        s.on("rtc:rejected") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Rejected(it.optString("callId")))
            }
        }
        s.on("rtc:canceled") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Canceled(it.optString("callId")))
            }
        }
        s.on("rtc:ended") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                // durationSec defaults to 0 when the server leaves it out.
                _rtcSignal.tryEmit(RtcSignalEvent.Ended(it.optString("callId"), it.optInt("durationSec", 0)))
            }
        }
        s.on("rtc:timeout") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Timeout(it.optString("callId")))
            }
        }
        s.on("rtc:busy") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Busy(it.optString("callId")))
            }
        }
        s.on("rtc:offer") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                // Offer and answer pass the SDP text through unchanged. A missing sdp becomes an
                // empty string.
                _rtcSignal.tryEmit(RtcSignalEvent.Offer(it.optString("callId"), it.optString("sdp")))
            }
        }
        s.on("rtc:answer") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                _rtcSignal.tryEmit(RtcSignalEvent.Answer(it.optString("callId"), it.optString("sdp")))
            }
        }
        s.on("rtc:ice") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // An ICE message without a candidate object is dropped. Its fields are read from the
            // nested object, the same shape that emitRtcIce sends.
            val cand = obj.optJSONObject("candidate") ?: return@on
            _rtcSignal.tryEmit(
                RtcSignalEvent.Ice(
                    callId = obj.optString("callId"),
                    candidate = cand.optString("candidate"),
                    sdpMid = cand.optString("sdpMid").takeIf { it.isNotEmpty() },
                    sdpMLineIndex = cand.optInt("sdpMLineIndex", 0)
                )
            )
        }
        s.on("rtc:error") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                // code falls back to "error" when absent, so collectors always get a non-empty
                // code.
                _rtcSignal.tryEmit(RtcSignalEvent.Error(it.optString("code", "error"), it.optString("message")))
            }
        }

        // Connecting last means no server event can arrive before its handler is registered.
        s.connect()
    }

    // ── Исходящие rtc:* сигналы ────────────────────────────────────────────
    fun emitRtcCall(toUsername: String, video: Boolean) {
        // The callee is addressed by username, not id. The server answers with rtc:* events that
        // carry the callId used by the other emit methods.
        socket?.emit("rtc:call", JSONObject().apply {
            put("toUsername", toUsername); put("video", video)
        })
    }

    fun emitRtcAccept(callId: String) {
        socket?.emit("rtc:accept", JSONObject().apply { put("callId", callId) })
    }

    fun emitRtcReject(callId: String) {
        socket?.emit("rtc:reject", JSONObject().apply { put("callId", callId) })
    }

    fun emitRtcCancel(callId: String) {
        socket?.emit("rtc:cancel", JSONObject().apply { put("callId", callId) })
    }

    fun emitRtcEnd(callId: String) {
        socket?.emit("rtc:end", JSONObject().apply { put("callId", callId) })
    }

    fun emitRtcOffer(callId: String, sdp: String) {
        socket?.emit("rtc:offer", JSONObject().apply { put("callId", callId); put("sdp", sdp) })
    }

    fun emitRtcAnswer(callId: String, sdp: String) {
        socket?.emit("rtc:answer", JSONObject().apply { put("callId", callId); put("sdp", sdp) })
    }

    fun emitRtcIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        socket?.emit("rtc:ice", JSONObject().apply {
            put("callId", callId)
            put("candidate", JSONObject().apply {
                put("candidate", candidate)
                // With org.json, putting a plain null removes the key. JSONObject.NULL keeps
                // sdpMid present as an explicit JSON null.
                put("sdpMid", sdpMid ?: JSONObject.NULL)
                put("sdpMLineIndex", sdpMLineIndex)
            })
        })
    }

    fun disconnect() {
        // off() removes every listener, so a socket that is closing can no longer push events into
        // the flows after it is replaced.
        socket?.disconnect()
        socket?.off()
        socket = null
        // This is set directly because the EVENT_DISCONNECT listener may already be gone after
        // off().
        _isConnected.value = false
        // Clearing here means any later connect starts with no channels to replay.
        joinedChannels.clear()
    }

    /** Выход из аккаунта: отключить сокет и забыть токен сессии. */
    fun logout() {
        disconnect()
        // With the token gone, reconnectIfNeeded() can no longer restore the session.
        lastToken = null
    }

    // ── Outbound emits ─────────────────────────────────────────────────────

    fun joinChannel(channelId: Int) { joinedChannels.add(channelId); socket?.emit("join-channel", channelId) }
    /**
     * Join and leave both update the set even when there is no socket. Removing a channel stops it
     * from being re-joined on the next reconnect, and the leave emit itself is dropped while there
     * is no socket.
     */
    fun leaveChannel(channelId: Int) { joinedChannels.remove(channelId); socket?.emit("leave-channel", channelId) }

    fun emitVoiceStart(channelId: Int) {
        socket?.emit("voice-start", JSONObject().apply { put("channelId", channelId) })
    }
    fun emitVoiceEnd(channelId: Int, duration: Double) {
        // The duration is truncated, not rounded. For example, 2.9 is sent as 2.
        socket?.emit("voice-end", JSONObject().apply { put("channelId", channelId); put("duration", duration.toInt()) })
    }
    fun emitVoiceData(channelId: Int, audioData: String, seq: Int) {
        // seq is passed through unchanged. Receivers see it in VoiceDataEvent.seq.
        socket?.emit("voice-data", JSONObject().apply {
            put("channelId", channelId); put("audioData", audioData); put("seq", seq)
        })
    }
    /** Принудительно завершить передачу другого пользователя. */
    fun forceVoiceStop(channelId: Int, targetUserId: Int) {
        // The server reports the result through voice-end-forced or voice-forced-stop, which feed
        // voiceForcedStop.
        socket?.emit("voice-force-stop", JSONObject().apply {
            put("channelId", channelId); put("targetUserId", targetUserId)
        })
    }
    fun setTyping(channelId: Int, isTyping: Boolean) {
        // The server relays this to other members as the typing event parsed above.
        socket?.emit("typing", JSONObject().apply { put("channelId", channelId); put("isTyping", isTyping) })
    }
    fun updateLocation(channelId: Int, lat: Double, lng: Double, accuracy: Double?) {
        val d = JSONObject().apply {
            put("channelId", channelId)
            put("latitude", lat); put("longitude", lng)
        }
        // accuracy is left out entirely instead of being sent as null when it is unknown.
        if (accuracy != null) d.put("accuracy", accuracy)
        socket?.emit("update-location", d)
    }

    /** Начать групповой звонок в канале. */
    fun emitCallStart(channelId: Int) {
        // The server's reply is expected as call-started and call-state, which update callStarted
        // and activeCallParticipants.
        socket?.emit("call-start", JSONObject().apply { put("channelId", channelId) })
    }
    /** Вступить/выйти из звонка. */
    fun emitCallJoin(channelId: Int) {
        // Membership changes come back as call-participant-joined and call-participant-left along
        // with call-state.
        socket?.emit("call-join", JSONObject().apply { put("channelId", channelId) })
    }
    fun emitCallLeave(channelId: Int) {
        socket?.emit("call-leave", JSONObject().apply { put("channelId", channelId) })
    }
    /** Аудиофрейм звонка. */
    fun emitCallData(channelId: Int, audioData: String, seq: Int) {
        // This has the same payload shape as emitVoiceData, but on the call-data event, so it
        // reaches callData and not voiceData.
        socket?.emit("call-data", JSONObject().apply {
            put("channelId", channelId); put("audioData", audioData); put("seq", seq)
        })
    }
}
