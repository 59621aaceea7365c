package qa.tab.walkietalkie.ui.screens.channel

import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario
import java.io.File
import android.net.Uri
import android.graphics.Bitmap
import android.app.Activity
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import java.util.Collections
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.shadows.ShadowAudioRecord
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.AppTest
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.awaitOnMainLooper
import qa.tab.walkietalkie.awaitText
import qa.tab.walkietalkie.controlsLeftOf
import qa.tab.walkietalkie.controlsRightOf
import qa.tab.walkietalkie.data.socket.AppSocket
import qa.tab.walkietalkie.launchApp
import qa.tab.walkietalkie.tap
import qa.tab.walkietalkie.tapTab

/** The channel screen on the real activity, with a second socket client in the test as another member. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChannelScreenTest : AppTest() {

    private val other = AppSocket()

    /** The host's microphone gives sound as fast as it is spoken (16-bit mono at the engine's rate), not at once. */
    @Before
    fun liveMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes * 1000L / (2 * 16_000))
            return sizeInBytes
        }
    })

    @After
    fun disconnectTheOther() = other.disconnect()

    private lateinit var me: StandInServer.TestUser
    private lateinit var them: StandInServer.TestUser
    private var channelId = 0
    private lateinit var name: String

    /** A channel that [them] made and [me] was added to, opened on [me]'s phone. */
    private fun openSharedChannel() {
        me = StandInServer.newUser("member")
        them = StandInServer.newUser("owner")
        name = StandInServer.uniqueName("shared")
        channelId = StandInServer.call("POST", "/api/channels", them.token, JSONObject().put("name", name)).getJSONObject("channel").getInt("id")
        StandInServer.call("POST", "/api/channels/$channelId/members", them.token, JSONObject().put("userId", me.id))
        launched = launchApp(me, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
    }

    private lateinit var launched: ActivityScenario<MainActivity>

    private fun otherJoins() {
        other.connect(them.token)
        compose.waitUntil(10_000) { other.isConnected.value }
        other.joinChannel(channelId)
        Thread.sleep(300)
    }

    private fun messagesOnServer(): List<String> {
        val list = StandInServer.call("GET", "/api/channels/$channelId/messages", them.token).getJSONArray("messages")
        return (0 until list.length()).map { list.getJSONObject(it).getString("content") }
    }

    @Test
    fun aTextSentFromTheChatReachesTheChannelAndDeletingItRemovesIt() {
        openSharedChannel()
        compose.tapTab("Chat")
        compose.onNode(hasSetTextAction()).performTextInput("radio check")
        compose.controlsRightOf(hasSetTextAction()).first().performClick()
        compose.waitUntil(10_000) { "radio check" in messagesOnServer() }
        compose.awaitText("radio check")
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.awaitText("Delete this message for everyone?")
        compose.tap("Delete")
        compose.waitUntil(10_000) { "radio check" !in messagesOnServer() }
        compose.onNodeWithText("radio check").assertDoesNotExist()
    }

    @Test
    fun aDeleteTheServerRefusesLeavesTheMessage() {
        them = StandInServer.newUser("speaker")
        channelId = StandInServer.call("POST", "/api/channels", them.token, JSONObject().put("name", StandInServer.uniqueName("kept"))).getJSONObject("channel").getInt("id")
        StandInServer.call("POST", "/api/channels/$channelId/messages", them.token, JSONObject().put("content", "keep this"))
        // An app administrator may delete anyone's message; this one loses the role while the channel is open.
        val name = StandInServer.uniqueName("demoted")
        val admin = JSONObject().put("username", name).put("email", "$name@walkie.test").put("password", "secret1")
        val id = StandInServer.call("POST", "/api/admin/users", StandInServer.adminToken(), JSONObject(admin.toString()).put("role", "ADMIN")).getJSONObject("user").getInt("id")
        launchApp(StandInServer.TestUser(id, name, StandInServer.login(name, "secret1")), Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
        compose.tapTab("Chat")
        compose.awaitText("keep this")
        StandInServer.call("PUT", "/api/admin/users/$id", StandInServer.adminToken(), admin.put("role", "USER"))
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.tap("Delete")
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("keep this")
        assertEquals(listOf("keep this"), messagesOnServer())
    }

    @Test
    fun aVoiceNoteRecordedInTheChatIsSent() {
        openSharedChannel()
        compose.tapTab("Chat")
        compose.controlsLeftOf(hasSetTextAction()).first().performClick()
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
        compose.controlsLeftOf(hasSetTextAction()).first().performClick()
        awaitOnMainLooper {
            val list = StandInServer.call("GET", "/api/channels/$channelId/messages", them.token).getJSONArray("messages")
            (0 until list.length()).any { list.getJSONObject(it).getString("type") == "VOICE" }
        }
    }

    @Test
    fun anImagePickedFromTheGalleryIsSentToTheChannel() {
        val picture = File.createTempFile("photo", ".png")
        picture.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openSharedChannel()
        compose.tapTab("Chat")
        compose.controlsLeftOf(hasSetTextAction()).last().performClick()
        compose.tap("Изображение")
        launched.onActivity { activity ->
            val gallery = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        awaitOnMainLooper {
            val list = StandInServer.call("GET", "/api/channels/$channelId/messages", them.token).getJSONArray("messages")
            // Named as picked; a file path has no media type here, where the gallery's answer would.
            (0 until list.length()).any { list.getJSONObject(it).getString("content") == picture.name }
        }
    }

    @Test
    fun leavingTheChannelAfterConfirmingGoesBackAndEndsTheMembership() {
        openSharedChannel()
        compose.controlsRightOf(hasContentDescription("Group call")).first().performClick()
        compose.tap("Leave channel")
        compose.awaitText("Leave the channel?")
        compose.tap("Leave")
        compose.awaitText("Hello, ${me.username}")
        val members = StandInServer.call("GET", "/api/channels/$channelId", them.token).getJSONObject("channel").getJSONArray("members")
        assertEquals(listOf(them.id), (0 until members.length()).map { members.getJSONObject(it).getInt("userId") })
    }

    @Test
    fun holdingToTalkLeavesAVoiceMessageAfterRelease() {
        openSharedChannel()
        compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        Thread.sleep(1_000)
        compose.onNodeWithText("Hold to talk").performTouchInput { up() }
        awaitOnMainLooper {
            val list = StandInServer.call("GET", "/api/channels/$channelId/messages", them.token).getJSONArray("messages")
            (0 until list.length()).any { list.getJSONObject(it).getString("type") == "VOICE" }
        }
    }

    @Test
    fun aModeratorStopsAnotherMembersTalk() {
        me = StandInServer.newUser("chief")
        them = StandInServer.newUser("chatty")
        channelId = StandInServer.call("POST", "/api/channels", me.token, JSONObject().put("name", StandInServer.uniqueName("drill"))).getJSONObject("channel").getInt("id")
        StandInServer.call("POST", "/api/channels/$channelId/members", me.token, JSONObject().put("userId", them.id))
        launchApp(me, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
        otherJoins()
        val stops = Collections.synchronizedList(mutableListOf<AppSocket.VoiceForcedStop>())
        val listening = CoroutineScope(Dispatchers.IO).launch { other.voiceForcedStop.collect { stops += it } }
        other.emitVoiceStart(channelId)
        compose.awaitText("${them.username} is talking")
        compose.tap("Stop · ${them.username}")
        compose.awaitText("Ready")
        compose.waitUntil(10_000) { stops.any { it.targetUserId == them.id && it.byUserId == me.id } }
        listening.cancel()
    }

    @Test
    fun theChatShowsTheMessagesWithADaySeparator() {
        me = StandInServer.newUser("reader")
        val channel = StandInServer.uniqueName("history")
        channelId = StandInServer.call("POST", "/api/channels", me.token, JSONObject().put("name", channel)).getJSONObject("channel").getInt("id")
        StandInServer.call("POST", "/api/channels/$channelId/messages", me.token, JSONObject().put("content", "first words"))
        launchApp(me, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
        compose.tapTab("Chat")
        compose.awaitText("first words")
        compose.onNodeWithText("Today").assertExists()
    }

    @Test
    fun anotherMembersMessageAndTypingShowLive() {
        openSharedChannel()
        compose.tapTab("Chat")
        otherJoins()
        other.setTyping(channelId, true)
        compose.awaitText("${them.username} is typing…")
        StandInServer.call("POST", "/api/channels/$channelId/messages", them.token, JSONObject().put("content", "over to you"))
        compose.awaitText("over to you")
    }

    @Test
    fun aMemberIsVoiceMutedThenRemovedFromTheMenu() {
        me = StandInServer.newUser("moderator")
        them = StandInServer.newUser("talker")
        name = StandInServer.uniqueName("moderated")
        channelId = StandInServer.call("POST", "/api/channels", me.token, JSONObject().put("name", name)).getJSONObject("channel").getInt("id")
        StandInServer.call("POST", "/api/channels/$channelId/members", me.token, JSONObject().put("userId", them.id))
        launchApp(me, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
        compose.tapTab("Members")
        compose.awaitText(them.username)

        compose.onNode(hasContentDescription("Member options")).performClick()
        compose.tap("Mute voice")
        compose.awaitText("Member · Muted")
        compose.onNode(hasContentDescription("Member options")).performClick()
        compose.tap("Remove from channel")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(them.username)).fetchSemanticsNodes().isEmpty() }
        val members = StandInServer.call("GET", "/api/channels/$channelId", me.token).getJSONObject("channel").getJSONArray("members")
        assertEquals(1, members.length())
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp") // a dialog with a text field never settles on a wider window (robolectric issue 8460)
    fun aUserFoundInTheAddMemberDialogJoinsTheChannel() {
        me = StandInServer.newUser("keeper")
        val newcomer = StandInServer.newUser("newcomer")
        channelId = StandInServer.call("POST", "/api/channels", me.token, JSONObject().put("name", StandInServer.uniqueName("growing"))).getJSONObject("channel").getInt("id")
        launchApp(me, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("channelId", channelId))
        compose.awaitText("Hold to talk")
        compose.tapTab("Members")
        compose.tap("Add member")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(newcomer.username)
        val found = hasText(newcomer.username) and !hasSetTextAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(10_000) { compose.onAllNodes(found).fetchSemanticsNodes().isNotEmpty() }
        compose.controlsLeftOf(found).last().performClick()
        awaitOnMainLooper {
            val members = StandInServer.call("GET", "/api/channels/$channelId", me.token).getJSONObject("channel").getJSONArray("members")
            (0 until members.length()).any { members.getJSONObject(it).getInt("userId") == newcomer.id }
        }
        compose.awaitText("No users to add")
    }

    @Test
    fun anInviteIsCreatedCopiedAndRevoked() {
        openSharedChannel()
        compose.tapTab("Members")
        compose.tap("Create link")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Copy link")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Copy link")).performClick()
        val clipboard = WalkieTalkieApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        val token = link.substringAfterLast('/')
        assertEquals(name, StandInServer.call("GET", "/api/invites/$token").getJSONObject("invite").getJSONObject("channel").getString("name"))

        compose.onNode(hasContentDescription("Revoke")).performClick()
        compose.awaitText("No invite links yet")
        assertTrue(runCatching { StandInServer.call("GET", "/api/invites/$token") }.isFailure)
    }

    @Test
    fun aGroupCallCountsAnotherMemberJoiningAndLeavingAndEndsWithTheLast() {
        openSharedChannel()
        otherJoins()
        compose.onNode(hasContentDescription("Group call")).performClick()
        compose.awaitText("1 in the call")
        compose.waitUntil(10_000) { other.activeCallParticipants.value[channelId]?.contains(me.id) == true }
        other.emitCallJoin(channelId)
        compose.awaitText("2 in the call")
        other.emitCallLeave(channelId)
        compose.awaitText("1 in the call")
        compose.tap("End call")
        compose.waitUntil(10_000) { other.activeCallParticipants.value[channelId] == null }
    }
}
