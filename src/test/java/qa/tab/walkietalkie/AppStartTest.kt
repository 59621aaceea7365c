/*
 * These tests start the real MainActivity through launchApp and drive its Compose screens. They
 * cover the onboarding, the forced update dialog, a stored session, invite links, channel
 * notifications, the biometric lock and an incoming call push. Each test makes its users, channels
 * and invites on StandInServer over HTTP, and then waits on what the app shows or posts. That
 * server keeps its state for the whole run, so tests that change shared server settings put them
 * back afterwards.
 */
package qa.tab.walkietalkie

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qa.tab.walkietalkie.data.AppConfig

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    /**
     * A getter, so each use reads WalkieTalkieApp.instance as it is at that moment and not as it
     * was when the test object was built.
     */
    private val app get() = WalkieTalkieApp.instance

    @Test
    fun aFirstStartShowsTheOnboardingThenTheLogin() {
        // No user means no token is stored. onboardingSeen = false writes the "seen" flag as false
        // before the launch, so the first screen is the onboarding.
        launchApp(null, onboardingSeen = false)
        compose.awaitText("Push to talk")
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Chat with your team").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Get started").performClick()
        compose.awaitText("Sign in to continue")
        // Reads the same preferences file and key that launchApp writes, to check that finishing
        // the onboarding stored the flag as true.
        assertTrue(app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("seen", false))
    }

    @Test
    fun anUpdateThatTheServerRequiresShowsAForcedDialog() {
        val admin = StandInServer.adminToken()
        // The server now advertises a build with minSupported 100. The assertions below expect
        // this to force the update: the dialog shows no "Later" button.
        val build = JSONObject().put("versionCode", 120).put("versionName", "1.2.0").put("downloadUrl", "${AppConfig.baseURL}/uploads/no-such-build.apk").put("minSupported", 100)
        StandInServer.call("PUT", "/api/app-version", admin, JSONObject().put("android", build))
        try {
            launchApp(null)
            compose.awaitText("Version 1.2.0")
            compose.onNodeWithText("This version is no longer supported. Update to go on.").assertExists()
            compose.onNodeWithText("Later").assertDoesNotExist()
            // A build the server doesn't have fails its download and reaches no installer.
            compose.onNodeWithText("Update now").performClick()
            compose.awaitText("The download failed")
            // generateSequence drains every activity the app started until nextStartedActivity
            // returns null. It then checks that none of them carried the APK MIME type an
            // installer intent would use.
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.type == "application/vnd.android.package-archive" })
        } finally {
            // Runs even when an assertion fails. It clears the Android entry so later tests on the
            // same server see no update.
            StandInServer.call("PUT", "/api/app-version", admin, JSONObject().put("android", JSONObject.NULL))
        }
    }

    @Test
    fun aStoredSessionLandsOnTheTabsWithTheSocketConnected() {
        val me = StandInServer.newUser("start")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        // The socket connects outside any composition, so the test idles the main looper until the
        // connection flag turns true.
        awaitOnMainLooper { app.socket.isConnected.value }
        assertEquals(me.id, app.currentUserId)
    }

    @Test
    fun anInviteLinkWhileSignedInAsksAndJoiningOpensTheChannel() {
        val owner = StandInServer.newUser("owner")
        val me = StandInServer.newUser("guest")
        val name = StandInServer.uniqueName("invited")
        val channelId = StandInServer.newChannel(owner, name)
        // The invite token is read from the "invite" object in the owner's POST response.
        val token = StandInServer.call("POST", "/api/channels/$channelId/invites", owner.token, JSONObject()).getJSONObject("invite").getString("token")

        // An explicit class on a VIEW intent with the walkietab scheme delivers the link straight
        // to MainActivity. launchApp first clears the replayed invite, so only this token is seen.
        launchApp(me, Intent(Intent.ACTION_VIEW, Uri.parse("walkietab://invite/$token")).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        compose.awaitText("Do you want to join $name?")
        compose.onNodeWithText("Invited by ${owner.username}").assertExists()
        compose.onNodeWithText("Join").performClick()
        compose.awaitText("Hold to talk")
        compose.onNodeWithText(name).assertExists()
    }

    @Test
    fun aNotificationsChannelOpensThatChannel() {
        val me = StandInServer.newUser("notified")
        val name = StandInServer.uniqueName("news")
        // openChannel passes the channel id as an intent extra and returns once "Hold to talk"
        // shows.
        compose.openChannel(me, StandInServer.newChannel(me, name))
        compose.onNodeWithText(name).assertExists()
    }

    /** Waits for a notification that reads [text]. */
    private fun awaitNotification(text: String) {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "android.text" is the notification extras key for the body text. The check compares it
        // as a string and runs the main looper until a match appears or the 20 second default runs
        // out.
        awaitOnMainLooper { shadowOf(nm).allNotifications.any { n -> n.extras.getCharSequence("android.text")?.toString() == text } }
    }

    @Test
    fun anotherUsersMessageOnTheChannelLeftInTheBackgroundPostsANotification() {
        val me = StandInServer.newUser("away")
        val other = StandInServer.newUser("sender")
        // The other user owns the channel and adds me as a member, so the message below comes from
        // someone else.
        val channelId = StandInServer.newChannel(other, members = arrayOf(me))
        val scenario = compose.openChannel(me, channelId)
        // Moving the scenario to CREATED stops the activity, so the open channel is no longer in
        // the foreground when the message arrives.
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        Thread.sleep(300)
        StandInServer.call("POST", "/api/channels/$channelId/messages", other.token, JSONObject().put("content", "are you there?"))
        awaitNotification("${other.username}: are you there?")
    }

    @Test
    fun aMessageInAChannelNotOnScreenPostsANotificationWithTheAppOnTheTabs() {
        val me = StandInServer.newUser("browsing")
        val other = StandInServer.newUser("poster")
        val channelId = StandInServer.newChannel(other, members = arrayOf(me))
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        // The message is posted only after the socket reports connected.
        awaitOnMainLooper { app.socket.isConnected.value }
        StandInServer.call("POST", "/api/channels/$channelId/messages", other.token, JSONObject().put("content", "news on 2"))
        awaitNotification("${other.username}: news on 2")
    }

    @Test
    fun aLockedAppShowsTheLockOverlayUntilThePromptSucceeds() {
        val me = StandInServer.newUser("locked")
        qa.tab.walkietalkie.security.BiometricLock.setEnabled(true)
        // The lock is enabled and initialised before the launch, so the first screen the app shows
        // is the lock overlay.
        qa.tab.walkietalkie.security.BiometricLock.init(app)
        val scenario = launchApp(me)
        compose.awaitText("Walkie Talkie is locked")
        // What MainActivity's prompt does on success.
        scenario.onActivity { qa.tab.walkietalkie.security.BiometricLock.unlock() }
        // Waits until no node reads the lock text, meaning the overlay is gone after the unlock.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Walkie Talkie is locked")).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("Hello, ${me.username}")
        // Switched off again because BiometricLock keeps its setting across tests in the same JVM.
        qa.tab.walkietalkie.security.BiometricLock.setEnabled(false)
    }

    @Test
    fun anIncomingCallPushShowsTheCallNotificationWhichOpensTheCallScreen() {
        val me = StandInServer.newUser("callee")
        launchApp(me)
        compose.awaitText("Hello, ${me.username}")
        val service = org.robolectric.Robolectric.buildService(qa.tab.walkietalkie.services.WalkieFCMService::class.java).create().get()
        // Calls the push handler directly with an incoming_call payload, as the messaging service
        // would. With "video" set to "false", the notification text below reads "Incoming voice
        // call".
        service.onMessageReceived(
            com.google.firebase.messaging.RemoteMessage.Builder("app")
                .setData(mapOf("type" to "incoming_call", "callId" to "call-42", "callerName" to "Samir", "callerId" to "7", "video" to "false"))
                .build(),
        )
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails unless exactly one posted notification has this caller as its title.
        val notification = shadowOf(nm).allNotifications.single { it.extras.getCharSequence("android.title") == "Samir" }
        assertEquals("Incoming voice call", notification.extras.getCharSequence("android.text").toString())

        // The shadow of the content PendingIntent gives the Intent it wraps. Relaunching with it
        // is what tapping the notification does.
        val opened = shadowOf(notification.contentIntent).savedIntent
        launchApp(me, opened)
        compose.awaitText("Incoming voice call")
        // Index 0 is used because the caller's name may appear in more than one node on the call
        // screen.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Samir"))[0].assertExists()
        assertEquals(qa.tab.walkietalkie.data.call.CallState.Incoming, app.callManager.state.value)
    }
}
