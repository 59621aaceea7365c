/*
 * Checks that a message one user posts over HTTP is pushed through AppSocket to another member of
 * the same channel. Two users and a shared channel are made on StandInServer, the socket connects
 * with the receiver's token, waits for isConnected, joins the channel, and only then listens on
 * newMessage before the other user posts. The finally block disconnects the socket whether the
 * assertions pass, fail or time out.
 */
package qa.tab.walkietalkie.data.socket

import android.app.Application
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSocketTest {

    @Test
    fun anotherUsersMessageReachesNewMessage() = runBlocking {
        val me = StandInServer.newUser("me")
        val other = StandInServer.newUser("other")
        val channelId = StandInServer.newChannel(other, members = arrayOf(me))

        val socket = AppSocket()
        socket.connect(me.token)
        try {
            withTimeout(10_000) { socket.isConnected.first { it } }
            socket.joinChannel(channelId)
            // Gives the join time to reach the server before anything is posted to the channel.
            delay(300)
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
            // listening on newMessage when the POST below is sent and cannot miss an emission that
            // the flow does not replay.
            val received = async(start = CoroutineStart.UNDISPATCHED) {
                withTimeout(10_000) { socket.newMessage.first { it.channelId == channelId } }
            }
            StandInServer.call("POST", "/api/channels/$channelId/messages", other.token, JSONObject().put("content", "over"))

            val message = received.await()
            assertEquals("over", message.content)
            assertEquals(other.id, message.userId)
        } finally {
            socket.disconnect()
        }
    }
}
