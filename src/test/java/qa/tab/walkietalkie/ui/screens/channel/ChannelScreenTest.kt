/*
 * Tests the channel screen on the real MainActivity, opened through openChannel, while a second
 * AppSocket in the test, `other`, acts in real time as the member `them`. The helpers make users
 * and a channel over HTTP and store them in the class's fields, and otherJoins connects `other`
 * and joins it to the channel. Outcomes are read back from the server with the admin token. Before
 * each test the recording source is replaced so sound arrives at speaking pace, and afterwards
 * `other` is disconnected.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import qa.tab.walkietalkie.data.AppConfig
import qa.tab.walkietalkie.data.CapabilitiesStore
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.socket.AppSocket
import qa.tab.walkietalkie.openChannel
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
        // Returns the whole requested size, leaving the buffer's contents as they were.
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // Sleeps as long as the requested bytes take to speak: 2 bytes per sample at 16,000
            // samples a second, so 3,200 bytes wait 100 ms.
            Thread.sleep(sizeInBytes * 1000L / (2 * 16_000))
            return sizeInBytes
        }
    })

    @After
    fun disconnectTheOther() = other.disconnect()

    /**
     * me, them, channelId and name are set by the helpers or by the test itself; reading a
     * lateinit one that was never set throws.
     */
    private lateinit var me: StandInServer.TestUser
    private lateinit var them: StandInServer.TestUser
    private var channelId = 0
    private lateinit var name: String

    /** A channel that [them] made and [me] was added to, opened on [me]'s phone. */
    private fun openSharedChannel() {
        me = StandInServer.newUser("member")
        them = StandInServer.newUser("owner")
        name = StandInServer.uniqueName("shared")
        channelId = StandInServer.newChannel(them, name, me)
        // Only this helper keeps the scenario, which the gallery test needs to reach the activity.
        launched = compose.openChannel(me, channelId)
    }

    /** A channel that [me] made, as its administrator, with [them] added, opened on [me]'s phone. */
    private fun openOwnChannelWithAMember() {
        me = StandInServer.newUser("moderator")
        them = StandInServer.newUser("talker")
        // No name is passed, so `name` stays unset for tests using this helper.
        channelId = StandInServer.newChannel(me, members = arrayOf(them))
        compose.openChannel(me, channelId)
    }

    private lateinit var launched: ActivityScenario<MainActivity>

    private fun otherJoins() {
        // Connects as `them`; otherJoins needs them and channelId set by a helper first.
        other.connect(them.token)
        compose.waitUntil(10_000) { other.isConnected.value }
        other.joinChannel(channelId)
        // Gives the join time to reach the server before `other` sends anything to the channel.
        Thread.sleep(300)
    }

    /** The app's administrator, who may read every channel, for what the server keeps. */
    private val reader by lazy { StandInServer.adminToken() }

    /** The [field] of each of the channel's messages, as the server keeps them. */
    private fun messagesOnServer(field: String = "content"): List<String> {
        // Read with the admin token, which may read every channel.
        val list = StandInServer.call("GET", "/api/channels/$channelId/messages", reader).getJSONArray("messages")
        // getString also returns numbers and booleans as text, so duration gives for example "3"
        // and isPTT "true".
        return (0 until list.length()).map { list.getJSONObject(it).getString(field) }
    }

    /** The ids of the channel's members, as the server keeps them. */
    private fun membersOnServer(): List<Int> {
        // The channel's member list, read back as user ids.
        val members = StandInServer.call("GET", "/api/channels/$channelId", reader).getJSONObject("channel").getJSONArray("members")
        return (0 until members.length()).map { members.getJSONObject(it).getInt("userId") }
    }

    @Test
    fun aTextSentFromTheChatReachesTheChannelAndDeletingItRemovesIt() {
        openSharedChannel()
        compose.tapTab("Chat")
        compose.onNode(hasSetTextAction()).performTextInput("radio check")
        // The first control right of the text field, which sends the typed text.
        compose.controlsRightOf(hasSetTextAction()).first().performClick()
        compose.waitUntil(10_000) { "radio check" in messagesOnServer() }
        compose.awaitText("radio check")
        // onNode requires exactly one match, so this needs the single message's Delete button.
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.awaitText("Delete this message for everyone?")
        compose.tap("Delete")
        compose.waitUntil(10_000) { "radio check" !in messagesOnServer() }
        compose.onNodeWithText("radio check").assertDoesNotExist()
    }

    @Test
    fun aDeleteTheServerRefusesLeavesTheMessage() {
        them = StandInServer.newUser("speaker")
        channelId = StandInServer.newChannel(them)
        StandInServer.call("POST", "/api/channels/$channelId/messages", them.token, JSONObject().put("content", "keep this"))
        // An app administrator may delete anyone's message; this one loses the role while the channel is open.
        me = StandInServer.newUser("demoted", "ADMIN")
        compose.openChannel(me, channelId)
        compose.tapTab("Chat")
        compose.awaitText("keep this")
        val demoted = JSONObject().put("username", me.username).put("email", "${me.username}@walkie.test").put("role", "USER")
        // The update sends username and email along with the new role USER.
        StandInServer.call("PUT", "/api/admin/users/${me.id}", StandInServer.adminToken(), demoted)
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.tap("Delete")
        // The confirm dialog closing means the app has its answer from the server.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("keep this")
        assertEquals(listOf("keep this"), messagesOnServer())
    }

    @Test
    fun aVoiceNoteRecordedInTheChatIsSentWithItsLength() {
        openSharedChannel()
        compose.tapTab("Chat")
        // The first control left of the text field starts recording; the looper then runs 1.5 s
        // before the same control stops it.
        compose.controlsLeftOf(hasSetTextAction()).first().performClick()
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
        compose.controlsLeftOf(hasSetTextAction()).first().performClick()
        awaitOnMainLooper { "VOICE" in messagesOnServer("type") }
        // single also checks that exactly one message was sent.
        val seconds = messagesOnServer("duration").single().toInt()
        assertTrue(seconds > 0)
        // The screen shows the length as 0:ss, for example 1 second as "0:01".
        compose.awaitText("0:%02d".format(seconds))
    }

    @Test
    fun transcribeShowsOnAVoiceMessageAfterAColdStart() {
        me = StandInServer.newUser("listener")
        channelId = StandInServer.newChannel(me)
        // A voice note posted directly over HTTP, not through the app: 64 bytes of audio declared
        // as lasting 3 seconds.
        val note = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("duration", "3")
            .addFormDataPart("file", "note.wav", ByteArray(64).toRequestBody("audio/wav".toMediaType()))
            .build()
        val upload = Request.Builder().url("${AppConfig.baseURL}/api/channels/$channelId/voice").header("Authorization", "Bearer ${me.token}").post(note)
        OkHttpClient().newCall(upload.build()).execute().use { assertTrue(it.isSuccessful) }
        // A new process: the server's capabilities are at their defaults until the app reads them.
        @Suppress("UNCHECKED_CAST")
        val capabilities = CapabilitiesStore::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(CapabilitiesStore)
            as MutableStateFlow<ApiClient.ServerCapabilities>
        capabilities.value = ApiClient.ServerCapabilities()

        compose.openChannel(me, channelId)
        compose.tapTab("Chat")
        compose.awaitText("Transcribe")
        compose.tap("Transcribe")
        // The transcription text should name the length and the sender.
        compose.awaitText("Voice message of 3 s by ${me.username}")
    }

    @Test
    fun anImagePickedFromTheGalleryIsSentToTheChannel() {
        val picture = File.createTempFile("photo", ".png")
        // A 32×32 PNG written to a temporary file to be picked.
        picture.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openSharedChannel()
        compose.tapTab("Chat")
        // The last control left of the text field opens the attachment menu.
        compose.controlsLeftOf(hasSetTextAction()).last().performClick()
        compose.tap("Изображение")
        launched.onActivity { activity ->
            val gallery = shadowOf(activity).nextStartedActivityForResult
            // Answers the request with the picture's file URI, as a gallery would.
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // Named as picked; a file path has no media type here, where the gallery's answer would.
        awaitOnMainLooper { picture.name in messagesOnServer() }
    }

    @Test
    fun leavingTheChannelAfterConfirmingGoesBackAndEndsTheMembership() {
        openSharedChannel()
        // The first control right of the group call button opens the channel menu.
        compose.controlsRightOf(hasContentDescription("Group call")).first().performClick()
        compose.tap("Leave channel")
        compose.awaitText("Leave the channel?")
        compose.tap("Leave")
        compose.awaitText("Hello, ${me.username}")
        // Only the channel's owner is left.
        assertEquals(listOf(them.id), membersOnServer())
    }

    @Test
    fun holdingToTalkLeavesAVoiceMessageAfterRelease() {
        openSharedChannel()
        // Presses at the centre and holds for a real second while the microphone delivers sound at
        // speaking pace.
        compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        Thread.sleep(1_000)
        compose.onNodeWithText("Hold to talk").performTouchInput { up() }
        awaitOnMainLooper { "VOICE" in messagesOnServer("type") }
        // The recorded message is marked as push-to-talk.
        assertEquals(listOf("true"), messagesOnServer("isPTT"))
    }

    @Test
    fun aPressRefusedWhileAnotherMemberTalksLeavesNoMessage() {
        openSharedChannel()
        otherJoins()
        // `them` starts talking through the second socket.
        other.emitVoiceStart(channelId)
        compose.awaitText("${them.username} is talking")
        // Pressing while the channel is taken asks the server, which refuses.
        compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        // The server's refusal, as the screen shows it.
        compose.awaitText("${them.username} تتحدث الآن")
        Thread.sleep(1_000)
        compose.onNodeWithText("Hold to talk").performTouchInput { up() }
        // Long enough for an upload to land, had the release sent one.
        val settled = System.currentTimeMillis() + 2_000
        awaitOnMainLooper { System.currentTimeMillis() > settled }
        assertEquals(emptyList<String>(), messagesOnServer("type"))
    }

    @Test
    fun aModeratorStopsAnotherMembersTalk() {
        openOwnChannelWithAMember()
        otherJoins()
        // Synchronized because the collector appends on an IO thread while the test thread reads
        // the list.
        val stops = Collections.synchronizedList(mutableListOf<AppSocket.VoiceForcedStop>())
        val listening = CoroutineScope(Dispatchers.IO).launch { other.voiceForcedStop.collect { stops += it } }
        other.emitVoiceStart(channelId)
        compose.awaitText("${them.username} is talking")
        // The moderator's stop button carries the talker's name.
        compose.tap("Stop · ${them.username}")
        compose.awaitText("Ready")
        // The forced stop that reaches the other socket must name `them` as target and `me` as the
        // one who stopped it.
        compose.waitUntil(10_000) { stops.any { it.targetUserId == them.id && it.byUserId == me.id } }
        // Stops the collector, which would otherwise keep running after the test.
        listening.cancel()
    }

    @Test
    fun theChatShowsTheMessagesWithADaySeparator() {
        me = StandInServer.newUser("reader")
        channelId = StandInServer.newChannel(me)
        StandInServer.call("POST", "/api/channels/$channelId/messages", me.token, JSONObject().put("content", "first words"))
        compose.openChannel(me, channelId)
        compose.tapTab("Chat")
        compose.awaitText("first words")
        // A message sent now sits under the "Today" separator.
        compose.onNodeWithText("Today").assertExists()
    }

    @Test
    fun anotherMembersMessageAndTypingShowLive() {
        openSharedChannel()
        compose.tapTab("Chat")
        otherJoins()
        // Typing from the second socket should show live on this screen.
        other.setTyping(channelId, true)
        compose.awaitText("${them.username} is typing…")
        StandInServer.call("POST", "/api/channels/$channelId/messages", them.token, JSONObject().put("content", "over to you"))
        compose.awaitText("over to you")
    }

    @Test
    fun aMemberIsVoiceMutedThenRemovedFromTheMenu() {
        openOwnChannelWithAMember()
        compose.tapTab("Members")
        compose.awaitText(them.username)

        // onNode requires exactly one options button on the members list.
        compose.onNode(hasContentDescription("Member options")).performClick()
        compose.tap("Mute voice")
        // The member's row shows the mute after "Mute voice".
        compose.awaitText("Member · Muted")
        compose.onNode(hasContentDescription("Member options")).performClick()
        compose.tap("Remove from channel")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(them.username)).fetchSemanticsNodes().isEmpty() }
        // Only the moderator is left in the channel.
        assertEquals(listOf(me.id), membersOnServer())
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp") // a dialog with a text field never settles on a wider window (robolectric issue 8460)
    fun aUserFoundInTheAddMemberDialogJoinsTheChannel() {
        me = StandInServer.newUser("keeper")
        val newcomer = StandInServer.newUser("newcomer")
        channelId = StandInServer.newChannel(me)
        compose.openChannel(me, channelId)
        compose.tapTab("Members")
        compose.tap("Add member")
        // The search field inside the add member dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(newcomer.username)
        // Excludes the search field, which also holds the username, so only the result row
        // matches.
        val found = hasText(newcomer.username) and !hasSetTextAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(10_000) { compose.onAllNodes(found).fetchSemanticsNodes().isNotEmpty() }
        // The last control left of the found user's row, clicked to add them.
        compose.controlsLeftOf(found).last().performClick()
        awaitOnMainLooper { newcomer.id in membersOnServer() }
        // With the only candidate added, the dialog's list is empty.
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
        // The invite token is the link's last path segment.
        val token = link.substringAfterLast('/')
        // The public lookup, with no token, names the channel the invite belongs to.
        assertEquals(name, StandInServer.call("GET", "/api/invites/$token").getJSONObject("invite").getJSONObject("channel").getString("name"))

        compose.onNode(hasContentDescription("Revoke")).performClick()
        compose.awaitText("No invite links yet")
        // A revoked invite's lookup must fail.
        assertTrue(runCatching { StandInServer.call("GET", "/api/invites/$token") }.isFailure)
    }

    @Test
    fun aGroupCallCountsAnotherMemberJoiningAndLeavingAndEndsWithTheLast() {
        openSharedChannel()
        otherJoins()
        compose.onNode(hasContentDescription("Group call")).performClick()
        // The call counts this user once the call is started.
        compose.awaitText("1 in the call")
        // Waits until the second socket sees this user among the channel's call participants.
        compose.waitUntil(10_000) { other.activeCallParticipants.value[channelId]?.contains(me.id) == true }
        other.emitCallJoin(channelId)
        compose.awaitText("2 in the call")
        other.emitCallLeave(channelId)
        compose.awaitText("1 in the call")
        compose.tap("End call")
        // The channel's entry goes away once the last participant has left.
        compose.waitUntil(10_000) { other.activeCallParticipants.value[channelId] == null }
    }
}
