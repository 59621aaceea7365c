/*
 * These tests run ApiClient against the server over real HTTP. A TokenStore holds the bearer token
 * that ApiClient reads for each call. signIn logs in and stores the returned token, so the calls
 * after it act as that user. Setting the token directly, or to null, switches or drops the session
 * without a login.
 */
package qa.tab.walkietalkie.data.api

import android.app.Application
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.StandInServer
import qa.tab.walkietalkie.data.store.TokenStore
import qa.tab.walkietalkie.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {

    private lateinit var tokens: TokenStore
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        // The key store must be installed before the TokenStore is built, and it is installed
        // again before each test.
        AndroidKeyStoreStandIn.install()
        tokens = TokenStore(RuntimeEnvironment.getApplication())
        api = ApiClient(tokens)
    }

    private suspend fun signIn(login: String, password: String) {
        tokens.setToken(api.login(login, password).token)
    }

    @Test
    fun theSeededAdminSignsInAndAWrongPasswordIsRefusedWithItsStatus() = runBlocking {
        signIn(StandInServer.ADMIN, StandInServer.ADMIN_PASSWORD)
        assertEquals("ADMIN", api.me().role)

        // The cast turns any outcome other than an ApiError into a test failure, including a login
        // that succeeds.
        val refused = runCatching { api.login(StandInServer.ADMIN, "wrong") }.exceptionOrNull() as ApiError
        assertEquals(401, refused.statusCode)
        assertEquals("Wrong email or password", refused.message)
        // With the token cleared, me() goes out unauthenticated and must come back with a 401.
        tokens.setToken(null)
        assertEquals(401, (runCatching { api.me() }.exceptionOrNull() as ApiError).statusCode)
    }

    @Test
    fun aRegistrationWaitsForTheAdminsApprovalBeforeItCanSignIn() = runBlocking {
        val name = StandInServer.uniqueName("new")
        val registered = api.register(name, "$name@walkie.test", "secret1", null, null)
        assertEquals(true, registered.pending)
        // A pending registration is refused with a 403 until an admin approves it.
        assertEquals(403, (runCatching { api.login(name, "secret1") }.exceptionOrNull() as ApiError).statusCode)

        signIn(StandInServer.ADMIN, StandInServer.ADMIN_PASSWORD)
        val pending = api.adminListPendingUsers().single { it.username == name }
        // Approves the account with an empty list as the second argument.
        api.adminApproveUser(pending.id, emptyList())

        signIn(name, "secret1")
        assertEquals(name, api.me().username)
    }

    @Test
    fun aChannelMessageIsStoredAndReadBack() = runBlocking {
        val user = StandInServer.newUser()
        tokens.setToken(user.token)
        val channel = api.createChannel(StandInServer.uniqueName("team"), null, "PUBLIC", null)
        assertTrue(api.listChannels().joined.any { it.id == channel.id })

        api.sendMessage(channel.id, "hello team")
        // The channel is new, so the message sent just before it is the only one listed.
        assertEquals(listOf("hello team"), api.listMessages(channel.id).map { it.content })
    }

    @Test
    fun anUploadedVoiceNoteDownloadsFromItsResolvedUrl() = runBlocking {
        val user = StandInServer.newUser()
        tokens.setToken(user.token)
        val channel = api.createChannel(StandInServer.uniqueName("voice"), null, "PUBLIC", null)
        // 2048 bytes of a fixed pattern (index × 7, truncated to a byte), so the download can be
        // compared byte for byte.
        val bytes = ByteArray(2048) { (it * 7).toByte() }
        val file = File.createTempFile("voice", ".m4a").apply { writeBytes(bytes) }

        val message = api.sendVoice(channel.id, file, 1.5, "audio/mp4", "voice.m4a")
        assertEquals("VOICE", message.type)

        // resolveUrl turns the stored file path into a full URL on the server's base address,
        // which the next line expects to be on 127.0.0.1.
        val url = message.filePath.resolveUrl()!!
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        assertArrayEquals(bytes, URL(url).readBytes())
        assertEquals(null, resolveUrl(null))
    }
}
