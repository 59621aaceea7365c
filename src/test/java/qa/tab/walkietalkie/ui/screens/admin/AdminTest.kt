/*
 * Runs the admin panel in the real app, through launchApp and the Compose rule from AppTest,
 * signed in as the seeded admin. Test data is made directly with StandInServer HTTP calls before
 * or between UI steps. Most tests go through openAdmin, switch sub-tabs with tapNotTab and wait
 * for texts, then check the outcome on screen or by reading it back from the server.
 * usersAreCreatedBannedUnbannedAndDeleted drives AdminUsersViewModel without the UI, and
 * aNonAdminIsRefusedByTheServer calls the ApiClient directly. Names come from uniqueName so that
 * rows left by other tests never match.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.AppTest
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.awaitOnMainLooper
import qa.tab.walkietalkie.awaitText
import qa.tab.walkietalkie.controlsRightOf
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.launchApp
import qa.tab.walkietalkie.tap
import qa.tab.walkietalkie.tapNotTab
import qa.tab.walkietalkie.tapTab

/** The admin panel, signed in as the seeded admin, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class AdminTest : AppTest() {

    /**
     * A getter, so each access builds a new TestUser and calls adminToken() again; id 1 is the id
     * given for the seeded admin.
     */
    private val admin get() = StandInServer.TestUser(1, StandInServer.ADMIN, StandInServer.adminToken())

    /**
     * Waits for the greeting before tapping "Users", so the signed-in home screen with its tabs is
     * there to tap.
     */
    private fun openAdmin() {
        launchApp(admin)
        compose.awaitText("Hello, ${StandInServer.ADMIN}")
        compose.tapTab("Users")
    }

    @Test
    fun aRegistrationShowsUnderPendingAndIsApprovedIntoAChannel() {
        val name = StandInServer.uniqueName("applicant")
        val channel = StandInServer.uniqueName("welcome")
        // Registers through the public endpoint with no token, which leaves the account waiting
        // for approval.
        StandInServer.call("POST", "/api/auth/register", body = JSONObject().put("username", name).put("email", "$name@walkie.test").put("password", "secret1"))
        StandInServer.newChannel(admin, channel)
        openAdmin()
        compose.tapNotTab("Pending")
        compose.awaitText("Reject")
        // The scroll fails when no scrollable list holding a "Reject" exists, for instance when
        // the rows fit on screen; runCatching ignores that, and awaitText below checks the row
        // either way.
        runCatching { compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Reject"))).performScrollToNode(hasText(name)) }
        compose.awaitText(name)
        // Rows keep the order of registration, so this one's Approve is the last.
        compose.onAllNodes(hasText("Approve")).onLast().performScrollTo().performClick()
        compose.awaitText("Approve $name")
        // The dialog loads the channels to pick from (it used to say there were none).
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(channel)).fetchSemanticsNodes().isNotEmpty() || runCatching { compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(channel)) }.isSuccess }
        compose.onNode(hasText(channel) and hasAnyAncestor(isDialog())).performClick()
        // With one channel picked, the confirm button's label carries the count "(1)".
        compose.tap("Approve (1)")
        // The dialog's title going away marks the approval as done before the server is checked.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Approve $name")).fetchSemanticsNodes().isEmpty() }
        // Signs in as the applicant, which requires the approved account; "joined" lists the
        // channels it now belongs to.
        val joined = StandInServer.call("GET", "/api/channels", StandInServer.login(name, "secret1")).getJSONArray("joined")
        assertTrue((0 until joined.length()).any { joined.getJSONObject(it).getString("name") == channel })
    }

    @Test
    fun theNewRegistrationAlertOpensThePendingApprovals() {
        launchApp(admin)
        compose.awaitText("Hello, ${StandInServer.ADMIN}")
        // Waits on the main looper until the app's socket is connected, so the registration below
        // happens while the app is listening.
        awaitOnMainLooper { WalkieTalkieApp.instance.socket.isConnected.value }
        val name = StandInServer.uniqueName("alerted")
        StandInServer.call("POST", "/api/auth/register", body = JSONObject().put("username", name).put("email", "$name@walkie.test").put("password", "secret1"))
        val nm = WalkieTalkieApp.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Finds the notification whose text starts with the applicant's name; a notification with
        // no text gives the string "null" from toString, so it simply does not match instead of
        // throwing.
        fun alert() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence("android.text").toString().startsWith(name) }
        awaitOnMainLooper { alert() != null }

        // Launches again with the intent saved in the notification's PendingIntent, as tapping it
        // would; "Reject" appears only on the pending approvals list.
        launchApp(admin, shadowOf(alert()!!.contentIntent).savedIntent)
        compose.awaitText("Reject")
    }

    @Test
    fun usersAreCreatedBannedUnbannedAndDeleted() {
        openAdmin()
        // openAdmin runs first so the app is signed in as the admin while this view model, made
        // outside any screen, does its work.
        val vm = AdminUsersViewModel()
        val name = StandInServer.uniqueName("managed")
        var created: Boolean? = null
        // created stays null until the callback runs; awaitOnMainLooper keeps the main looper
        // going so the callback's result can arrive, and the callback's second argument is
        // ignored.
        vm.create(name, "$name@walkie.test", "secret1", null, "USER") { ok, _ -> created = ok }
        awaitOnMainLooper { created != null }
        assertEquals(true, created)
        // Narrows the list to the new name before loading, so the new user is among the rows
        // returned.
        vm.setSearch(name)
        vm.load()
        awaitOnMainLooper { vm.users.value.any { it.username == name } }
        // single also fails the test if the search returned the name more than once.
        val user = vm.users.value.single { it.username == name }

        vm.ban(user, "spam")
        awaitOnMainLooper { vm.users.value.single { it.username == name }.banned == true }
        // A banned account's login must throw; runCatching turns that into isFailure.
        assertTrue(runCatching { StandInServer.login(name, "secret1") }.isFailure)
        vm.unban(user)
        awaitOnMainLooper { vm.users.value.single { it.username == name }.banned == false }
        // After the unban the same login must succeed, or it throws and fails the test.
        StandInServer.login(name, "secret1")

        vm.delete(user)
        awaitOnMainLooper { vm.users.value.none { it.username == name } }
    }

    @Test
    fun aBroadcastToChosenUsersIsCreatedSentAndListed() {
        // A new user, who has registered no push token.
        val listener = StandInServer.newUser("listener")
        val title = StandInServer.uniqueName("notice")
        openAdmin()
        compose.tapNotTab("Broadcasts")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Drill at noon")
        compose.tap("Chosen users")
        compose.tap("Choose users")
        compose.onNode(hasSetTextAction() and hasText("Search users")).performTextInput(listener.username)
        // Excludes the search field, which also holds the username as its text, so only the result
        // row is clicked.
        compose.onNode(hasText(listener.username) and !hasSetTextAction()).performClick()
        // Invokes the close button's click action directly through its semantics.
        compose.onNode(hasContentDescription("Close sheet")).performSemanticsAction(SemanticsActions.OnClick)
        // The form's count of chosen users, which should be the one listener.
        compose.awaitText("1 users")
        compose.tap("Send")
        // Sending, not only creating: the listener has no push token, so the one target failed.
        compose.awaitText("Sent: 0, failed: 1", substring = true)
        compose.awaitText(title)
        // The newest broadcast heads the history.
        compose.onAllNodes(hasText("Failed")).onFirst().assertExists()
        // The form starts again on everyone.
        compose.onNodeWithText("1 users").assertDoesNotExist()
    }

    @Test
    fun permissionsShowWhatAUserReportedAndTheSearchNarrowsThem() {
        val reporter = StandInServer.newUser("reporter")
        // The reporter sends its own permission report; the admin screen shows appVersion with a
        // "v" prefix and osVersion as given.
        StandInServer.call("POST", "/api/users/permissions", reporter.token, JSONObject().put("microphone", true).put("osVersion", "Android 15").put("appVersion", "9.9"))
        openAdmin()
        compose.tapNotTab("Permissions")
        // Waiting for the admin's own row first proves the list has loaded, so the admin's absence
        // after the search shows filtering and not an empty list.
        compose.awaitText(StandInServer.ADMIN)
        compose.onNode(hasSetTextAction() and hasText("Search users")).performTextInput(reporter.username)
        compose.awaitText("v9.9")
        compose.onNodeWithText("Android 15").assertExists()
        compose.onNodeWithText(StandInServer.ADMIN).assertDoesNotExist()
    }

    @Test
    fun analyticsAndLogsShowWhatTheServerCounted() {
        val created = StandInServer.newUser("logged")
        // Reads the user total from the server after the new user exists, to compare with the
        // figure the Analytics tab shows.
        val users = StandInServer.call("GET", "/api/admin/analytics", admin.token).getJSONObject("users").getInt("total")
        openAdmin()
        compose.tapNotTab("Analytics")
        compose.awaitText(users.toString())
        compose.tapNotTab("Logs")
        // The admin's creation of the account is logged with the username as its details.
        compose.awaitText(created.username)
    }

    @Test
    fun aSuggestionIsReviewedWithANewStatus() {
        val author = StandInServer.newUser("author")
        val title = StandInServer.uniqueName("idea")
        // The author's suggestion, which starts in a status other than the one picked below.
        StandInServer.call("POST", "/api/suggestions", author.token, JSONObject().put("title", title).put("content", "Louder beeps").put("category", "feature"))
        openAdmin()
        compose.tapNotTab("Suggestions")
        compose.awaitText(title)
        compose.tap(title)
        compose.awaitText("Review suggestion")
        // Restricted to the dialog because a "Planned" filter chip also sits on the list behind
        // it.
        compose.onNode(hasText("Planned") and hasAnyAncestor(isDialog())).performClick()
        compose.tap("Save")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Review suggestion")).fetchSemanticsNodes().isEmpty() }
        // The author is new, so the first of their suggestions is the one just made.
        val stored = StandInServer.call("GET", "/api/suggestions/mine", author.token).getJSONArray("suggestions").getJSONObject(0)
        assertEquals("PLANNED", stored.getString("status"))
        // The card shows its new status beside the filter chip of the same name.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Planned")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun locationsCountEachUserWhoSharedOne() {
        val walker = StandInServer.newUser("walker")
        val channel = StandInServer.newChannel(walker)
        StandInServer.call("POST", "/api/locations", walker.token, JSONObject().put("channelId", channel).put("latitude", 25.3).put("longitude", 51.5))
        val shared = StandInServer.call("GET", "/api/admin/locations", admin.token).getJSONArray("locations")
        // Counts distinct userIds, so several shared locations from the same user count once.
        val users = (0 until shared.length()).map { shared.getJSONObject(it).getInt("userId") }.toSet().size
        // Offline for the map's tile downloader, which asks the connectivity service first.
        shadowOf(WalkieTalkieApp.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openAdmin()
        compose.tapNotTab("Locations")
        // The Locations tab should show that number of users.
        compose.awaitText(users.toString())
    }

    @Test
    fun aChannelIsDeletedAfterConfirming() {
        val name = StandInServer.uniqueName("doomed")
        StandInServer.newChannel(admin, name)
        openAdmin()
        compose.tapNotTab("Channels")
        // Waits until delete buttons exist, meaning the channel list has loaded, before scrolling
        // to the channel.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Delete channel")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasContentDescription("Delete channel"))).performScrollToNode(hasText(name))
        // The delete button on the channel's own row.
        compose.controlsRightOf(hasText(name)).last().performClick()
        compose.awaitText("Delete the channel $name and all its messages?")
        compose.tap("Delete")
        // The channel's name disappearing from every node means the row was removed after
        // confirming.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aNonAdminIsRefusedByTheServer() {
        val me = StandInServer.newUser("plain")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        // Calls the admin endpoint as the plain user; if the call succeeded, exceptionOrNull gives
        // null and the cast to ApiError fails the test.
        val refused = runCatching { runBlocking { WalkieTalkieApp.instance.apiClient.adminListUsers() } }.exceptionOrNull() as ApiError
        assertEquals(403, refused.statusCode)
    }
}
