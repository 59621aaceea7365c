package qa.tab.walkietalkie

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import qa.tab.walkietalkie.data.AppConfig

/**
 * Test helper: plain HTTP calls to the stand-in server (stubs/server) that .ci/run starts, for the other users a
 * test needs beside the app's own session. The seeded admin is admin / admin-pass.
 */
object StandInServer {
    const val ADMIN = "admin"
    const val ADMIN_PASSWORD = "admin-pass"
    private val http = OkHttpClient()
    private val counter = AtomicInteger()

    /** A name no earlier test used: the server keeps its state for the whole run. */
    fun uniqueName(prefix: String) = "$prefix${System.currentTimeMillis() % 1_000_000}x${counter.incrementAndGet()}"

    fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url(AppConfig.baseURL + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return JSONObject(text)
        }
    }

    fun login(login: String, password: String): String =
        call("POST", "/api/auth/login", body = JSONObject().put("email", login).put("password", password)).getString("token")

    fun adminToken(): String = login(ADMIN, ADMIN_PASSWORD)

    /** An approved account with [role], made by the admin; returns its id, username and token. */
    fun newUser(prefix: String = "user", role: String = "USER"): TestUser {
        val name = uniqueName(prefix)
        val user = call(
            "POST",
            "/api/admin/users",
            adminToken(),
            JSONObject().put("username", name).put("email", "$name@walkie.test").put("password", "secret1").put("role", role),
        ).getJSONObject("user")
        return TestUser(user.getInt("id"), name, login(name, "secret1"))
    }

    /** A channel that [owner] makes under [name], with [members] added by the owner; returns its id. */
    fun newChannel(owner: TestUser, name: String = uniqueName("channel"), vararg members: TestUser): Int {
        val id = call("POST", "/api/channels", owner.token, JSONObject().put("name", name)).getJSONObject("channel").getInt("id")
        members.forEach { call("POST", "/api/channels/$id/members", owner.token, JSONObject().put("userId", it.id)) }
        return id
    }

    data class TestUser(val id: Int, val username: String, val token: String)
}
