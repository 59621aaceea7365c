/*
 * These tests run one-to-one calls through the app's CallManager, signed in on the app's own
 * socket as one user. A second AppSocket, otherPhone, plays the other user. Collectors on an
 * Unconfined scope record every CallState the manager passes through and every RTC signal
 * otherPhone receives. The tests wait on those lists while idling the main looper, so the app's
 * handlers run while the server answers in real time.
 */
package qa.tab.walkietalkie.data.call

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.awaitOnMainLooper
import qa.tab.walkietalkie.data.socket.AppSocket
import qa.tab.walkietalkie.stubs.AndroidKeyStoreStandIn

/** One-to-one calls through the app's CallManager, with a second socket client in the test as the other phone. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * With Unconfined, the collectors run on whichever thread emits, so no state or signal waits
     * on a dispatcher to be recorded.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val app get() = WalkieTalkieApp.instance
    private val calls get() = app.callManager
    private lateinit var me: StandInServer.TestUser
    private lateinit var other: StandInServer.TestUser
    private val otherPhone = AppSocket()
    private val states = Collections.synchronizedList(mutableListOf<CallState>())
    private val otherSignals = Collections.synchronizedList(mutableListOf<RtcSignalEvent>())

    @Before
    fun connectBothPhones() {
        me = StandInServer.newUser("caller")
        other = StandInServer.newUser("callee")
        // The app is set up as the caller both in memory and in its token store before its socket
        // connects.
        app.currentUserId = me.id
        runBlocking { app.tokenStore.setToken(me.token) }
        app.socket.connect(me.token)
        otherPhone.connect(other.token)
        // Both collectors start before the connection wait, so the first states and signals are
        // not missed.
        scope.launch { calls.state.collect { states += it } }
        scope.launch { otherPhone.rtcSignal.collect { otherSignals += it } }
        awaitOnMainLooper { app.socket.isConnected.value && otherPhone.isConnected.value }
    }

    @After
    fun hangUp() {
        // Cancelling the scope stops the collectors before both sockets are closed.
        scope.cancel()
        otherPhone.disconnect()
        app.socket.disconnect()
    }

    /**
     * Returns the earliest recorded signal of type T, after waiting up to 20 s for one to arrive.
     */
    private inline fun <reified T : RtcSignalEvent> otherGets(): T {
        // Copied first: the socket's thread adds to the list while it is read.
        awaitOnMainLooper { otherSignals.toList().any { it is T } }
        return otherSignals.toList().filterIsInstance<T>().first()
    }

    /**
     * Checks that the expected states occur in order within the recorded states, with other states
     * or repeats allowed in between. For example, with Idle, Outgoing, Connecting, Active
     * recorded, Outgoing is found at index 1, so the search for Connecting starts at index 2.
     */
    private fun assertPassedThrough(vararg expected: CallState) {
        val seen = states.toList()
        var at = 0
        expected.forEach { state ->
            val found = seen.drop(at).indexOf(state)
            assertTrue("$state not after ${expected.toList()} in $seen", found >= 0)
            at += found + 1
        }
    }

    @Test
    fun anAcceptedCallConnectsAndEndingItEndsItOnBothSides() {
        calls.startCall(other.username, false)
        val incoming = otherGets<RtcSignalEvent.Incoming>()
        assertEquals(me.username, incoming.fromName)
        // otherPhone accepts and then answers with a minimal SDP string.
        otherPhone.emitRtcAccept(incoming.callId)
        otherPhone.emitRtcAnswer(incoming.callId, "v=0\r\ns=answer of the other phone\r\n")
        awaitOnMainLooper { calls.state.value == CallState.Active }
        // The app's offer must carry the same call id as the invite the other phone got.
        assertEquals(incoming.callId, otherGets<RtcSignalEvent.Offer>().callId)

        calls.end()
        assertEquals(incoming.callId, otherGets<RtcSignalEvent.Ended>().callId)
        assertPassedThrough(CallState.Outgoing, CallState.Connecting, CallState.Active, CallState.Ended("ended"))
    }

    @Test
    fun aCallTheOtherSideRejectsEndsAsDeclined() {
        calls.startCall(other.username, false)
        otherPhone.emitRtcReject(otherGets<RtcSignalEvent.Incoming>().callId)
        // A rejection from the callee ends the call with the reason "declined".
        awaitOnMainLooper { calls.state.value == CallState.Ended("declined") }
    }

    @Test
    fun anIncomingCallRingsAndRejectingItTellsTheCaller() {
        otherPhone.emitRtcCall(me.username, false)
        awaitOnMainLooper { calls.state.value == CallState.Incoming }
        // The caller becomes the call's peer.
        assertEquals(other.username, calls.peer.value?.username)

        calls.reject()
        otherGets<RtcSignalEvent.Rejected>()
        assertEquals(CallState.Ended("declined"), calls.state.value)
    }

    @Test
    fun aCallAnnouncedByPushConnectsWhenAccepted() {
        // The phone is asleep: the call reaches it only by push. The server must have seen it go, or its
        // clean-up of the old connection would end the new call.
        val statuses = Collections.synchronizedList(mutableListOf<AppSocket.UserStatus>())
        // Waits until the server reports this user offline, so the call below reaches the app only
        // through the push path.
        scope.launch { otherPhone.userStatus.collect { statuses += it } }
        app.socket.disconnect()
        awaitOnMainLooper { statuses.any { it.userId == me.id && it.status == "offline" } }
        otherPhone.emitRtcCall(me.username, false)
        // The caller learns the call id from its Ringing signal, and that id is what the push
        // would carry.
        val callId = otherGets<RtcSignalEvent.Ringing>().callId
        calls.prepareIncomingFromPush(callId, other.username, other.id, false)
        assertEquals(CallState.Incoming, calls.state.value)

        calls.accept()
        otherGets<RtcSignalEvent.Accepted>()
        otherPhone.emitRtcOffer(callId, "v=0\r\ns=offer of the other phone\r\n")
        // The app must answer the other phone's offer for the same call.
        assertEquals(callId, otherGets<RtcSignalEvent.Answer>().callId)
        awaitOnMainLooper { calls.state.value == CallState.Active }
    }

    /** Runs the app's main thread, its clock with it, for [ms] of real time: the server answers meanwhile. */
    private fun runMainLooperFor(ms: Long) {
        // For the given stretch of real time, this advances the looper's clock 50 ms for every 50
        // ms of real sleep, so timers and server replies both move on.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun aCallHungUpBeforeItsInviteIsSentRingsNobody() {
        calls.startCall(other.username, false)
        // Hangs up straight away, before the main looper has run to send the invite.
        calls.end()
        runMainLooperFor(2000)
        assertEquals(CallState.Idle, calls.state.value)
        // The other phone must never have seen an invite.
        assertTrue(otherSignals.toList().none { it is RtcSignalEvent.Incoming })
    }

    @Test
    fun aCallHungUpBeforeItsRingingIsCanceledAndThePhoneIsFreeAgain() {
        calls.startCall(other.username, false)
        // The app's main thread runs only until the invite is out, so the ringing that names the call comes after the hang-up.
        val end = System.currentTimeMillis() + 20_000
        // Runs one main-looper task at a time until the invite reaches the other phone. The
        // ringing that follows is left queued until after the hang-up.
        while (otherSignals.toList().none { it is RtcSignalEvent.Incoming }) {
            check(System.currentTimeMillis() < end) { "no invite" }
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(50)
        }
        calls.end()
        // A call hung up after its invite went out is cancelled for the callee.
        otherGets<RtcSignalEvent.Canceled>()
        runMainLooperFor(2000)
        assertEquals(CallState.Idle, calls.state.value)
    }

    @Test
    fun aCallHungUpRightAfterAcceptingLeavesTheAudioAsItWas() {
        otherPhone.emitRtcCall(me.username, false)
        awaitOnMainLooper { calls.state.value == CallState.Incoming }
        // Accepts and hangs up at once, before the call can connect.
        calls.accept()
        calls.end()
        otherGets<RtcSignalEvent.Ended>()
        runMainLooperFor(2000)
        // The audio mode must be back to normal once the hang-up has been handled.
        assertEquals(AudioManager.MODE_NORMAL, (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode)
    }
}
