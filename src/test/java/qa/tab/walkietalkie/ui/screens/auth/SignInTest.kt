/*
 * Drives sign-in, registration, Google and Apple sign-in, invite links and password reset from a
 * signed-out app launched with launchApp(null) against StandInServer. The CredentialManagerStandIn
 * shadow is installed so tests can add a Google account and read the password the app saved. Text
 * fields are addressed by their position among the screen's editable nodes through type, so the
 * indices depend on each screen's layout. approve does the administrator's half of a registration
 * over HTTP, between UI steps.
 */
package qa.tab.walkietalkie.ui.screens.auth

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qa.tab.walkietalkie.AppTest
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.awaitOnMainLooper
import qa.tab.walkietalkie.awaitText
import qa.tab.walkietalkie.data.auth.SocialAuth
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.launchApp
import qa.tab.walkietalkie.tap
import qa.tab.walkietalkie.stubs.CredentialManagerStandIn
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.ui.AuthState

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CredentialManagerStandIn::class])
class SignInTest : AppTest() {

    /**
     * A getter, because Robolectric makes a new Application for each test and instance must be
     * read afresh.
     */
    private val app get() = WalkieTalkieApp.instance

    /**
     * index counts every node with a set-text action, in the order onAllNodes returns them; fields
     * not given an index stay empty.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /** The admin approves the waiting account [name]; returns its id. */
    private fun approve(name: String): Int {
        val admin = StandInServer.adminToken()
        // Lists the accounts waiting for approval, as the admin.
        val pending = StandInServer.call("GET", "/api/admin/users/pending", admin).getJSONArray("users")
        // single fails unless exactly one pending account has that username.
        val id = (0 until pending.length()).map { pending.getJSONObject(it) }.single { it.getString("username") == name }.getInt("id")
        // An empty channelIds array approves the account without adding it to any channel.
        StandInServer.call("POST", "/api/admin/users/$id/approve", admin, JSONObject().put("channelIds", org.json.JSONArray()))
        return id
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndStaysSignedOut() {
        launchApp(null)
        compose.awaitText("Sign in to continue")
        type(0, StandInServer.ADMIN)
        type(1, "not the password")
        compose.tap("Sign in")
        compose.awaitText("Wrong email or password")
        compose.onNodeWithText("Sign in to continue").assertExists()
        // A failed sign-in must leave no token stored.
        assertNull(app.tokenStore.getToken())
    }

    @Test
    fun aRegistrationWaitsForApprovalThenSignsIn() {
        val name = StandInServer.uniqueName("newbie")
        launchApp(null)
        compose.awaitText("Sign in to continue")
        compose.tap("Create account")
        compose.awaitText("An administrator approves new accounts")
        // Fields 0 and 3 are left empty; only 1, 2 and 4 are filled.
        type(1, name)
        type(2, "$name@walkie.test")
        type(4, "secret1")
        // Two nodes read "Create account" on this screen; index 1 taps the second one.
        compose.tap("Create account", 1)
        compose.awaitText("Waiting for approval")

        // The approval happens on the server while the app shows the waiting screen, so the user
        // has to sign in again.
        val id = approve(name)

        compose.tap("Back to sign in")
        compose.awaitText("Sign in to continue")
        type(0, name)
        type(1, "secret1")
        compose.tap("Sign in")
        compose.awaitText("Hello, $name")
        assertEquals(id, app.currentUserId)
        assertEquals(false, app.tokenStore.getToken().isNullOrEmpty())
        // The phone's password manager was offered the login.
        assertEquals("secret1", CredentialManagerStandIn.savedPassword(name))
    }

    @Test
    fun anInviteLinkOpenedWhileSignedOutFillsTheRegistrationWhichJoinsWithoutAskingAgain() {
        val owner = StandInServer.newUser("host")
        val channel = StandInServer.uniqueName("crew")
        val channelId = StandInServer.newChannel(owner, channel)
        val token = StandInServer.call("POST", "/api/channels/$channelId/invites", owner.token, JSONObject()).getJSONObject("invite").getString("token")
        val name = StandInServer.uniqueName("invitee")

        // setClass makes the view intent explicit for MainActivity, as opening the invite link
        // would deliver it.
        launchApp(null, Intent(Intent.ACTION_VIEW, Uri.parse("walkietab://invite/$token")).setClass(app, MainActivity::class.java))
        compose.awaitText("Sign in to continue")
        compose.tap("Create account")
        compose.awaitText("You will join $channel")
        // The invite field gave way to the invite's preview: username, email, phone, password.
        type(0, name)
        type(1, "$name@walkie.test")
        // Field 2 is left empty.
        type(3, "secret1")
        compose.tap("Create account", 1)
        // Goes straight to the home screen, with no approval step for an invited registration.
        compose.awaitText("Hello, $name")
        compose.waitForIdle()
        // No dialog is open, so the app did not ask about joining again.
        compose.onAllNodes(isDialog()).assertCountEquals(0)
        val members = StandInServer.call("GET", "/api/channels/$channelId", owner.token).getJSONObject("channel").getJSONArray("members")
        // The owner plus the invitee.
        assertEquals(2, members.length())
    }

    @Test
    fun googleSignInOfANewAccountWaitsForApprovalThenSignsIn() {
        val name = StandInServer.uniqueName("googler")
        CredentialManagerStandIn.addGoogleAccount("$name@gmail.test", name)
        launchApp(null)
        compose.awaitText("Sign in to continue")
        compose.tap("Google")
        // The first Google sign-in creates the account, which then waits for approval.
        compose.awaitText("Your account was created and is waiting for approval")
        val id = approve(name)
        // The same Google account signs in once approved.
        compose.tap("Google")
        compose.awaitText("Hello, $name")
        assertEquals(id, app.currentUserId)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun appleSignInReadsTheAnswerOnItsRedirectAndClosesItsPage() {
        val me = StandInServer.newUser("apple")
        // The base64url JSON carrying the user's email, used below as the middle part of the id
        // token.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"email\":\"${me.username}@walkie.test\"}".toByteArray())
        lateinit var signIn: Deferred<Pair<String, User>>
        lateinit var content: ViewGroup
        // onActivity runs on the main thread; the sign-in runs as a Main-dispatched async, so the
        // test thread can wait on it while its page is shown.
        launchApp(null).onActivity {
            content = it.findViewById<ViewGroup>(android.R.id.content)!!
            signIn = CoroutineScope(Dispatchers.Main).async { SocialAuth.signInWithApple(it) }
        }
        // Waits until the sign-in has added its WebView to the content view.
        awaitOnMainLooper { content.children.any { it is WebView } }
        val page = content.children.filterIsInstance<WebView>().single()
        // The authorization URL the sign-in loaded into the page.
        val authorize = Uri.parse(shadowOf(page).lastLoadedUrl)
        // Apple answers in the redirect's fragment when asked to, which it allows without the name and email
        // scopes; a form_post answer is a POST to the redirect, which no WebView hook sees.
        if (authorize.getQueryParameter("response_mode") == "fragment" && authorize.getQueryParameter("scope") == null) {
            // Echoes the request's state so the answer matches the request the sign-in made; the
            // id token has an empty signature part.
            val answer = "code=c&id_token=e30.$payload.&state=${authorize.getQueryParameter("state")}"
            // Hands the redirect URL, with the answer in its fragment, to the page's WebViewClient
            // as a navigation would.
            @Suppress("DEPRECATION")
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "${authorize.getQueryParameter("redirect_uri")}#$answer")
        }
        awaitOnMainLooper { signIn.isCompleted }
        assertEquals(me.id, signIn.getCompleted().second.id)
        // After finishing, the sign-in must have removed its WebView.
        assertTrue(content.children.none { it is WebView })
    }

    @Test
    fun aStoredTokenTheServerRejectsIsCleared() {
        val me = StandInServer.newUser("expired")
        // Logging out invalidates the token on the server before the app starts with it stored.
        StandInServer.call("POST", "/api/auth/logout", me.token)
        launchApp(me)
        compose.awaitText("Sign in to continue")
        assertNull(app.tokenStore.getToken())
    }

    @Test
    fun forgotPasswordChecksTheNewPasswordThenResetsWithTheMailedCode() {
        val me = StandInServer.newUser("forgetful")
        launchApp(null)
        compose.awaitText("Sign in to continue")
        compose.tap("Forgot password")
        type(0, me.username)
        compose.tap("Send code")
        compose.awaitText("Reset code")

        // The stand-in server has no mail service: it writes the code to its log.
        val log = File(System.getProperty("walkie.serverLog"))
        // Captures the digits of the code logged for this user.
        val codeLine = Regex("password reset code for ${me.username}: (\\d+)")
        compose.waitUntil(5_000) { codeLine.containsMatchIn(log.readText()) }
        // The last match, which is the newest code for this user if the log holds more than one.
        val code = codeLine.findAll(log.readText()).last().groupValues[1]

        type(0, code)
        // Field 1 is the new password and field 2 its confirmation; "short" has 5 characters, one
        // fewer than required.
        type(1, "short")
        type(2, "short")
        compose.tap("Reset password")
        compose.onNodeWithText("The password must have at least 6 characters").assertExists()
        // Appends to field 1, giving "short-longer" (12 characters) while field 2 still reads
        // "short", so the passwords now differ.
        type(1, "-longer")
        compose.tap("Reset password")
        compose.onNodeWithText("The passwords do not match").assertExists()
        // Field 2 also becomes "short-longer", so both checks pass.
        type(2, "-longer")
        compose.tap("Reset password")
        compose.awaitText("Your password was changed")
        // Throws and fails the test unless the new password works.
        StandInServer.login(me.username, "short-longer")
    }
}
