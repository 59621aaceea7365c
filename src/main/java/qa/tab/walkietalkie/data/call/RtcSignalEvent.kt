/*
 * Models each signaling message as an immutable subtype, so a `when` expression over
 * RtcSignalEvent can cover every case without an else branch; every subtype except Error carries a
 * callId.
 */
package qa.tab.walkietalkie.data.call

/**
 * Events on the call signaling channel.
 */
sealed class RtcSignalEvent {
    /**
     * fromAvatar is the only nullable field here.
     */
    data class Incoming(
        val callId: String,
        val fromId: Int,
        val fromName: String,
        val fromAvatar: String?,
        val video: Boolean,
    ) : RtcSignalEvent()

    data class Ringing(val callId: String) : RtcSignalEvent()
    data class Accepted(val callId: String) : RtcSignalEvent()
    data class Rejected(val callId: String) : RtcSignalEvent()
    data class Busy(val callId: String) : RtcSignalEvent()
    data class Canceled(val callId: String) : RtcSignalEvent()
    data class Timeout(val callId: String) : RtcSignalEvent()
    data class Ended(val callId: String, val durationSec: Int) : RtcSignalEvent()

    data class Offer(val callId: String, val sdp: String) : RtcSignalEvent()
    data class Answer(val callId: String, val sdp: String) : RtcSignalEvent()
    /**
     * sdpMid may be null, but sdpMLineIndex is a plain Int with no absent value.
     */
    data class Ice(
        val callId: String,
        val candidate: String,
        val sdpMid: String?,
        val sdpMLineIndex: Int,
    ) : RtcSignalEvent()

    /**
     * Carries no callId, so it cannot be matched to a call.
     */
    data class Error(val code: String, val message: String) : RtcSignalEvent()
}
