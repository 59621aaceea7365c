package qa.tab.walkietalkie.data.call

/** Where a one-to-one call stands. */
sealed class CallState {
    object Idle : CallState()
    object Outgoing : CallState()
    object Incoming : CallState()
    object Connecting : CallState()
    object Active : CallState()
    /** The call is over; [reason] is ended, declined, canceled, no_answer, busy, failed or a server error code. */
    data class Ended(val reason: String) : CallState()
}
