/*
 * Drives MainActivity through each tab of the signed-in home: dashboard counts, channel pinning,
 * creation and search, recordings, profile language, edits, password, avatar and suggestions,
 * contacts, conversations and the map. Each test first seeds users, channels, messages or
 * locations by calling StandInServer directly, then starts the app as that user with launchApp. It
 * then finds nodes by text, content description, order or position on screen. Results are checked
 * on screen, by asking the server again, or through the app's own state objects. Waiting is done
 * by polling with settles, awaitText and waitUntil, not by a single idle wait.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import androidx.test.core.app.ActivityScenario
import qa.tab.walkietalkie.AppTest
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.awaitText
import qa.tab.walkietalkie.controlsRightOf
import qa.tab.walkietalkie.data.api.resolveUrl
import qa.tab.walkietalkie.launchApp
import qa.tab.walkietalkie.stubs.FusedLocationStandIn
import qa.tab.walkietalkie.tap
import qa.tab.walkietalkie.tapTab

/** The signed-in home's tabs, on the real activity against the stand-in server; effects run the test's default way, which the long-press pin needs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class MainTabsTest : AppTest(EmptyCoroutineContext) {

    /**
     * A getter, so each use reads WalkieTalkieApp.instance afresh rather than a value captured
     * when the test object was built.
     */
    private val app get() = WalkieTalkieApp.instance

    /** Waits, letting the app settle between looks, until [condition] holds. */
    private fun settles(condition: () -> Boolean) {
        // This makes at most 100 looks with a 100 ms sleep after each failed one, which is the 10
        // s in the failure message. waitForIdle comes first so that each look follows pending
        // recomposition.
        repeat(100) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("did not happen in 10 s")
    }

    /** Whether [first] shows above [second]; false while either is missing. */
    private fun above(first: String, second: String): Boolean {
        // The top edge, in root coordinates, of the first node whose text matches exactly. It is
        // null when no such node exists, which makes above return false.
        fun top(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
        val a = top(first) ?: return false
        val b = top(second) ?: return false
        // A smaller top is higher on screen; tops of 120 and 300 give true.
        return a < b
    }

    @Test
    fun theDashboardShowsTheServersCounts() {
        val me = StandInServer.newUser("counted")
        val first = StandInServer.newChannel(me)
        StandInServer.newChannel(me)
        // Three messages in the first channel give the "3" the dashboard must show, and the two
        // channels give the "2".
        repeat(3) { StandInServer.call("POST", "/api/channels/$first/messages", me.token, JSONObject().put("content", "m$it")) }
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.awaitText("3")
        // This only checks that some node reads exactly "2"; it does not tie the value to a
        // particular card.
        val myChannels = compose.onAllNodes(hasText("2")).fetchSemanticsNodes()
        assertTrue(myChannels.isNotEmpty())
    }

    /** A new user with channels alpha… and beta…, made in that order, on the Channels tab. */
    private fun twoChannelsListed(prefix: String): Pair<String, String> {
        val me = StandInServer.newUser(prefix)
        val alpha = StandInServer.uniqueName("alpha")
        val beta = StandInServer.uniqueName("beta")
        StandInServer.newChannel(me, alpha)
        StandInServer.newChannel(me, beta)
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Channels")
        return alpha to beta
    }

    @Test
    fun theChannelsListPutsPinnedFirstAndALongPressPins() {
        val (alpha, beta) = twoChannelsListed("pinner")
        // Before any pin, alpha must come above beta, so the later swap can only come from the
        // pin.
        settles { above(alpha, beta) }

        // A long press on the lower channel, beta, must pin it and lift it above alpha.
        compose.onNodeWithText(beta).performTouchInput { longClick() }
        settles { above(beta, alpha) }
    }

    @Test
    fun aChannelCreatedFromTheListJoinsIt() {
        val (alpha, _) = twoChannelsListed("founder")
        compose.awaitText(alpha)
        // The unlabelled add button heads the tab, top left.
        val controls = compose.onAllNodes(hasClickAction())
        val nodes = controls.fetchSemanticsNodes()
        // Clicks the clickable node nearest the top-left corner by the smallest top plus left. A
        // node at top 80, left 16 scores 96 and beats one at top 40, left 300, which scores 340.
        controls[nodes.indices.minBy { nodes[it].boundsInRoot.top + nodes[it].boundsInRoot.left }].performClick()
        val name = StandInServer.uniqueName("fresh")
        // The field is found by its label text together with the ability to take text input.
        compose.onNode(hasSetTextAction() and hasText("Channel name")).performTextInput(name)
        compose.tap("Create")
        // Done once the dialog titled "New channel" has gone and the new name shows in the list.
        settles { compose.onAllNodes(hasText("New channel")).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theChannelSearchKeepsTheNamesThatMatch() {
        val (alpha, beta) = twoChannelsListed("seeker")
        compose.awaitText(beta)
        // The query is upper-cased, so the filter must ignore case: beta has to vanish while alpha
        // stays.
        compose.onNode(hasSetTextAction()).performTextInput(alpha.uppercase())
        settles { compose.onAllNodes(hasText(beta)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(alpha).assertExists()
    }

    @Test
    fun recordingsPlayAndDelete() {
        val me = StandInServer.newUser("recorder")
        val name = StandInServer.uniqueName("rec")
        val channelId = StandInServer.newChannel(me, name)
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        // A 512-byte file of zeros is uploaded through the app's ApiClient, not the UI. Only the
        // URL it gets on the server matters here.
        val file = File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(512)) }
        val url = runBlocking { app.apiClient.sendVoice(channelId, file, 2.0, "audio/mp4", "voice.m4a") }.filePath.resolveUrl()!!
        // Robolectric's ShadowMediaPlayer plays only data sources it has been told about.
        // Registering this URL with a 60 000 ms duration and no preparation delay lets playback
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))

        compose.tapTab("Recordings")
        compose.awaitText(name)
        compose.onNode(hasContentDescription("Voice message")).performClick()
        // Playback is confirmed through the app's audio state rather than the screen. Stop must
        // then clear that state by the time the click returns.
        compose.waitUntil(5_000) { app.audio.currentlyPlayingId.value != null }
        compose.onNode(hasContentDescription("Stop")).performClick()
        assertEquals(null, app.audio.currentlyPlayingId.value)

        // Deleting the only recording must leave the empty-list text.
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.awaitText("No recordings yet")
    }

    @Test
    fun theProfileSwitchesLanguageAndSignsOut() {
        val me = StandInServer.newUser("profiled")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Profile")
        // The language buttons carry each language's own name, so "العربية" here and "English"
        // later can be tapped whatever the current language.
        compose.tap("العربية")
        compose.waitUntil(5_000) { qa.tab.walkietalkie.data.LocaleHelper.getLanguage(app) == "ar" }
        // The screen's texts come from the Arabic resources, and back.
        compose.awaitText("اللغة")
        // The English heading must be gone, so the switch replaced the texts rather than adding to
        // them.
        compose.onNodeWithText("Language").assertDoesNotExist()
        compose.tap("English")
        compose.awaitText("Language")
        compose.tap("Sign out")
        compose.tap("Yes, sign out")
        compose.awaitText("Sign in to continue")
        // Signing out must clear the stored token, not only change the screen.
        assertEquals(null, app.tokenStore.getToken())
    }

    @Test
    fun theProfileIsEditedAndThePasswordChangedOnlyWithTheRightCurrentOne() {
        val me = StandInServer.newUser("editor")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Profile")
        compose.tap("Edit profile")
        // performTextInput appends, so this relies on a new user's phone field starting empty.
        compose.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("+974 5555 0101")
        compose.tap("Save")
        // The editor counts as closed once no text field is left. The new phone must then show on
        // screen and also come back from /api/auth/me.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("+974 5555 0101")
        assertEquals("+974 5555 0101", StandInServer.call("GET", "/api/auth/me", me.token).getJSONObject("user").getString("phone"))

        compose.tap("Change password")
        fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
        field("Current password").performTextInput("not-mine")
        field("New password").performTextInput("secret2")
        field("Confirm password").performTextInput("secret3")
        compose.tap("Save")
        // The mismatch message shows even though the current password is also wrong, so the match
        // check comes before the current-password check.
        compose.awaitText("The passwords do not match")
        // performTextReplacement replaces the whole field, where performTextInput would append to
        // it.
        field("Confirm password").performTextReplacement("secret2")
        compose.tap("Save")
        compose.awaitText("The current password is wrong")
        // The test treats secret1 as the password a user from newUser starts with.
        field("Current password").performTextReplacement("secret1")
        compose.tap("Save")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // A server sign-in with the new password is the final proof that the change took effect.
        StandInServer.login(me.username, "secret2")
    }

    @Test
    fun aPhotoPickedFromTheGalleryBecomesTheAvatar() {
        val me = StandInServer.newUser("pictured")
        val picture = File.createTempFile("avatar", ".png")
        // A 64×64 red PNG written to a temp file is what the gallery will hand back.
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val scenario = launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Profile")
        compose.tap("Change photo")
        // The gallery answers with the picture.
        scenario.onActivity { activity ->
            val gallery = shadowOf(activity).nextStartedActivityForResult
            // Takes the intent the screen started for the gallery and answers it with RESULT_OK
            // and the file's Uri, as if that photo had been chosen.
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // Done once the server's user record has a non-null avatar, so the upload itself is
        // checked and not just the screen.
        settles { !StandInServer.call("GET", "/api/auth/me", me.token).getJSONObject("user").isNull("avatar") }
    }

    @Test
    fun aSuggestionNeedsASubjectOfThreeLettersAndIsListedAsPending() {
        val me = StandInServer.newUser("suggester")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Profile")
        compose.tap("Send a suggestion")
        compose.awaitText("New suggestion")
        // The subject is taken to be the first text field and the body the second, by their order
        // in the tree.
        val subject = compose.onAllNodes(hasSetTextAction())[0]
        subject.performTextInput("ab")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Beeps are too quiet")
        // With a two-letter subject, Send stays disabled even though the body is filled. The
        // longer subject that follows makes it valid.
        compose.onNode(hasText("Send") and hasClickAction()).assertIsNotEnabled()
        subject.performTextReplacement("Louder beeps")
        compose.tap("Send")
        compose.awaitText("Thanks, your suggestion was sent")
        compose.awaitText("Louder beeps")
        compose.onNodeWithText("Pending").assertExists()
    }

    @Test
    fun aUserFoundByNameIsAddedToTheContactsAndRemoved() {
        val me = StandInServer.newUser("collector")
        val friend = StandInServer.newUser("friend")
        fun contacts(): List<String> {
            // Reads the server's contact list as usernames, so each click's effect is checked on
            // the server.
            val list = StandInServer.call("GET", "/api/contacts", me.token).getJSONArray("contacts")
            return (0 until list.length()).map { list.getJSONObject(it).getString("username") }
        }
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tap("Contacts")
        compose.awaitText("Search for people to add them")
        compose.onNode(hasSetTextAction()).performTextInput(friend.username)
        // !hasSetTextAction() leaves out the search field, which holds the typed name too, so only
        // a result row can match.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(friend.username) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The row's last button adds a search result and removes a contact.
        compose.controlsRightOf(hasText(friend.username) and !hasSetTextAction()).last().performClick()
        compose.waitUntil(10_000) { contacts() == listOf(friend.username) }
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.awaitText("${friend.username}@walkie.test")
        // With the query cleared, the field no longer holds the name, so the plain text matcher
        // finds only the contact row.
        compose.controlsRightOf(hasText(friend.username)).last().performClick()
        compose.waitUntil(10_000) { contacts().isEmpty() }
        compose.awaitText("Search for people to add them")
    }

    @Test
    fun messagesListTheConversationsWithTheirLastMessageAndTheSearchNarrowsThem() {
        val me = StandInServer.newUser("chatter")
        val friend = StandInServer.newUser("pal")
        val stranger = StandInServer.newUser("stranger")
        // Each other user opens a direct channel with me and posts one line. This gives two
        // conversations, each of which the tab must show as "name: last message".
        for ((other, text) in listOf(friend to "see you at six", stranger to "who is this")) {
            val id = StandInServer.call("POST", "/api/channels/direct", other.token, JSONObject().put("userId", me.id)).getJSONObject("channel").getInt("id")
            StandInServer.call("POST", "/api/channels/$id/messages", other.token, JSONObject().put("content", text))
        }
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tapTab("Messages")
        compose.awaitText("${friend.username}: see you at six")
        compose.awaitText("${stranger.username}: who is this")
        compose.onNode(hasSetTextAction()).performTextInput(friend.username)
        // Searching for the friend's name must hide the stranger's conversation and keep the
        // friend's.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("${stranger.username}: who is this")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("${friend.username}: see you at six").assertExists()
    }

    /** Signs [me] in, opens the map and picks the channel [name] on it. */
    private fun openTheMapOn(me: StandInServer.TestUser, name: String): ActivityScenario<MainActivity> {
        // Offline for the map's tile downloader, which asks the connectivity service first.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val scenario = launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        compose.tap("Map")
        // Once the map has loaded the joined channels, their chips replace the hint.
        settles { compose.onAllNodes(hasText("Join a channel to share your location")).fetchSemanticsNodes().isEmpty() }
        // The channel's chip on the map, over the dashboard that also lists it.
        compose.onAllNodes(hasText(name)).onLast().performClick()
        return scenario
    }

    @Test
    @Config(shadows = [FusedLocationStandIn::class])
    fun theUsersOwnPositionSetOnTheDeviceReachesTheServerWhenTheMapOpens() {
        val me = StandInServer.newUser("walker")
        val name = StandInServer.uniqueName("patrol")
        val channelId = StandInServer.newChannel(me, name)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A fix at 25.31, 51.44 with 8 m accuracy and the current time; it is pushed into
        // Robolectric's LocationManager shadow before the map opens.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.31; longitude = 51.44; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        openTheMapOn(me, name)
        // Exactly one shared location must appear, the user's own, sent once the map has opened.
        settles { StandInServer.call("GET", "/api/channels/$channelId/locations", me.token).getJSONArray("locations").length() == 1 }
        val shared = StandInServer.call("GET", "/api/channels/$channelId/locations", me.token).getJSONArray("locations").getJSONObject(0)
        assertEquals(me.id, shared.getInt("userId"))
        // The latitude is compared within 1e-6 because it returns through JSON as a double.
        assertEquals(25.31, shared.getDouble("latitude"), 1e-6)
    }

    @Test
    fun theMapShowsWhereAnotherMemberSharedTheirLocation() {
        val me = StandInServer.newUser("watcher")
        val scout = StandInServer.newUser("scout")
        val name = StandInServer.uniqueName("field")
        val channelId = StandInServer.newChannel(scout, name, me)
        // scout's position is posted straight to the server, so the map must fetch it and draw it
        // for me.
        StandInServer.call("POST", "/api/locations", scout.token, JSONObject().put("channelId", channelId).put("latitude", 25.29).put("longitude", 51.53))
        val scenario = openTheMapOn(me, name)
        fun markers(): List<Marker> {
            var found = emptyList<Marker>()
            // onActivity runs the block on the main thread, where the map's overlays live. The
            // markers found there are carried out through found.
            scenario.onActivity { activity ->
                fun maps(v: View): List<MapView> = (v as? MapView)?.let { listOf(it) } ?: ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { maps(g.getChildAt(it)) } } ?: emptyList())
                found = maps(activity.window.decorView).flatMap { it.overlays.filterIsInstance<Marker>() }
            }
            return found
        }
        settles { markers().any { it.title == scout.username } }
        // single fails unless exactly one marker carries scout's name, so a duplicate pin would
        // fail the test too.
        val marker = markers().single { it.title == scout.username }
        assertEquals(25.29, marker.position.latitude, 1e-6)
    }
}
