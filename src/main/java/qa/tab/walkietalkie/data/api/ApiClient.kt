/*
 * Sends every HTTP request the app makes to its server through one shared Ktor client. Each
 * endpoint method goes through get, write or upload, and all three call send. send joins
 * AppConfig.baseURL with the path, attaches the stored bearer token when there is one, and turns a
 * non-2xx status into ApiError before any body is decoded. Request bodies are built as JsonObject
 * values by jsonOf; sendPermissions instead serializes a PermissionsBody directly. Responses are
 * decoded into wrapper classes, which are mostly unwrapped to their single field before returning.
 */
package qa.tab.walkietalkie.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.webrtc.PeerConnection
import qa.tab.walkietalkie.data.AppConfig
import qa.tab.walkietalkie.data.models.ActivityLog
import qa.tab.walkietalkie.data.models.AdminUser
import qa.tab.walkietalkie.data.models.AdminUsersResponse
import qa.tab.walkietalkie.data.models.AnalyticsResponse
import qa.tab.walkietalkie.data.models.AuthResponse
import qa.tab.walkietalkie.data.models.Channel
import qa.tab.walkietalkie.data.models.ChannelDetailResponse
import qa.tab.walkietalkie.data.models.ChannelInvite
import qa.tab.walkietalkie.data.models.ChannelInviteListResponse
import qa.tab.walkietalkie.data.models.ChannelInviteResponse
import qa.tab.walkietalkie.data.models.ChannelListResponse
import qa.tab.walkietalkie.data.models.ChannelResponse
import qa.tab.walkietalkie.data.models.ContactsResponse
import qa.tab.walkietalkie.data.models.Conversation
import qa.tab.walkietalkie.data.models.ConversationsResponse
import qa.tab.walkietalkie.data.models.DashboardResponse
import qa.tab.walkietalkie.data.models.ErrorResponse
import qa.tab.walkietalkie.data.models.InvitePreview
import qa.tab.walkietalkie.data.models.LiveLocation
import qa.tab.walkietalkie.data.models.LocationsResponse
import qa.tab.walkietalkie.data.models.LogsResponse
import qa.tab.walkietalkie.data.models.MeResponse
import qa.tab.walkietalkie.data.models.Message
import qa.tab.walkietalkie.data.models.MessageResponse
import qa.tab.walkietalkie.data.models.MessagesResponse
import qa.tab.walkietalkie.data.models.Recording
import qa.tab.walkietalkie.data.models.RecordingsResponse
import qa.tab.walkietalkie.data.models.Suggestion
import qa.tab.walkietalkie.data.models.SuggestionListResponse
import qa.tab.walkietalkie.data.models.SuggestionResponse
import qa.tab.walkietalkie.data.models.User
import qa.tab.walkietalkie.data.store.TokenStore

/**
 * The app's REST client: one suspend call per server endpoint, authenticated with the stored token.
 * A non-2xx answer throws ApiError with the server's message and the status code.
 */
class ApiClient(private val tokenStore: TokenStore) {

    /**
     * Every field defaults to null, so a caller sets only what it knows. The Json here leaves
     * encodeDefaults off, so fields still at null are omitted from the request. jsonOf behaves
     * differently and sends nulls explicitly.
     */
    @Serializable
    data class PermissionsBody(
        val notifications: Boolean? = null,
        val microphone: Boolean? = null,
        val location: Boolean? = null,
        val camera: Boolean? = null,
        val platform: String? = null,
        val osVersion: String? = null,
        val appVersion: String? = null,
    )

    /**
     * One row of the admin permissions list. hasPushToken defaults to false and the other optional
     * fields to null, so rows that lack those keys still decode.
     */
    @Serializable
    data class UserPermissionRow(
        val id: Int,
        val username: String,
        val email: String,
        val role: String,
        val hasPushToken: Boolean = false,
        val pushPlatform: String? = null,
        val lastLoginAt: String? = null,
        val permissions: PermissionsBody? = null,
    )

    /**
     * An admin broadcast as the server returns it. A missing successCount stays null, while a
     * missing failureCount becomes 0.
     */
    @Serializable
    data class Broadcast(
        val id: Int,
        val title: String,
        val body: String,
        val status: String,
        val successCount: Int? = null,
        val failureCount: Int = 0,
    )

    /**
     * A body without the transcription key decodes as false, so an empty object means no
     * transcription.
     */
    @Serializable
    data class ServerCapabilities(
        val transcription: Boolean = false,
    )

    /**
     * These private envelopes match the server's single-key JSON objects. The public methods
     * unwrap them, so callers get only the inner list or object.
     */
    @Serializable
    private data class UsersResponse(val users: List<User>)

    @Serializable
    private data class ChannelsOnlyResponse(val channels: List<Channel>)

    @Serializable
    private data class UserResponse(val user: User)

    @Serializable
    private data class PermissionRowsResponse(val users: List<UserPermissionRow>)

    @Serializable
    private data class BroadcastResponse(val broadcast: Broadcast)

    @Serializable
    private data class BroadcastsResponse(val broadcasts: List<Broadcast>)

    @Serializable
    private data class InvitePreviewResponse(val invite: InvitePreview)

    /**
     * username and credential are optional, and fetchIceServers turns a missing one into an empty
     * string.
     */
    @Serializable
    private data class IceServerEntry(val urls: List<String>, val username: String? = null, val credential: String? = null)

    @Serializable
    private data class IceServersResponse(val iceServers: List<IceServerEntry>)

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack, and isLenient accepts loosely
     * formatted JSON. The same instance decodes error bodies in send and is handed to
     * ContentNegotiation.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The client is built on the first request and reused for this ApiClient's lifetime.
     * ContentNegotiation with the shared json handles both body() decoding and setBody of
     * serializable objects.
     */
    private val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) { json(json) }
        }
    }

    // ---------------------------------------------------------------- plumbing

    private suspend fun send(method: HttpMethod, path: String, configure: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        // trimEnd('/') stops a base URL that ends in a slash from doubling it: a base ending in
        // '/' plus '/api/x' yields a single slash.
        val response = client.request(AppConfig.baseURL.trimEnd('/') + path) {
            this.method = method
            // The token is read on every request, so a token saved or cleared in TokenStore
            // applies from the next call on. With no token, the request goes out without an
            // Authorization header. This class only reads TokenStore and never writes to it.
            tokenStore.getToken()?.let { bearerAuth(it) }
            // configure runs after the method and auth header are set, so a caller's settings are
            // applied on top of them.
            configure()
        }
        if (!response.status.isSuccess()) {
            // Reading the body and parsing it are each wrapped in runCatching, so an unreadable or
            // non-JSON error body still ends in an ApiError.
            val text = runCatching { response.bodyAsText() }.getOrDefault("")
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), text) }.getOrNull()
            // When ErrorResponse can't be decoded, the message falls back to the status, e.g. 503
            // gives "HTTP 503". The numeric code is passed as statusCode in every case.
            throw ApiError(error?.displayMessage ?: "HTTP ${response.status.value}", response.status.value)
        }
        return response
    }

    /** A JSON body from name/value pairs; nulls are sent as JSON null. */
    private fun jsonOf(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (k, v) -> k to element(v) })

    /**
     * Converts values recursively, so a List<Int> such as channel ids 1 and 2 becomes [1,2]. Any
     * other type, such as a Map, throws IllegalStateException from error().
     */
    private fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { element(it) })
        else -> error("unsupported JSON value $value")
    }

    /**
     * reified T lets body() decode into the requested response type. Query pairs with a null value
     * are skipped, so adminListUsers(null) sends no search parameter at all.
     */
    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T =
        send(HttpMethod.Get, path) { query.forEach { (k, v) -> if (v != null) parameter(k, v) } }.body()

    /**
     * With no content, the request carries neither a body nor a JSON content type. logout, the
     * DELETE calls and the other body-less POSTs use this path.
     */
    private suspend fun write(method: HttpMethod, path: String, content: JsonObject? = null): HttpResponse =
        send(method, path) {
            if (content != null) {
                contentType(ContentType.Application.Json)
                setBody(content)
            }
        }

    /**
     * Builds a multipart POST. The extra fields go first as plain text parts, then the bytes
     * follow as a part named file, with the given MIME type and file name.
     */
    private suspend fun upload(path: String, bytes: ByteArray, fileName: String, mimeType: String, fields: Map<String, String> = emptyMap()): HttpResponse =
        send(HttpMethod.Post, path) {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        fields.forEach { (k, v) -> append(k, v) }
                        append(
                            "file",
                            bytes,
                            Headers.build {
                                append(HttpHeaders.ContentType, mimeType)
                                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                            },
                        )
                    },
                ),
            )
        }

    // ---------------------------------------------------------------- auth

    suspend fun me(): User = get<MeResponse>("/api/auth/me").user

    /**
     * login, register, googleSignIn and appleSignIn return the AuthResponse unchanged. Nothing
     * here stores the token it carries.
     */
    suspend fun login(email: String, password: String): AuthResponse =
        write(HttpMethod.Post, "/api/auth/login", jsonOf("email" to email, "password" to password)).body()

    /**
     * phone and inviteToken are sent as JSON null when absent, not omitted.
     */
    suspend fun register(username: String, email: String, password: String, phone: String?, inviteToken: String?): AuthResponse =
        write(
            HttpMethod.Post,
            "/api/auth/register",
            jsonOf("username" to username, "email" to email, "password" to password, "phone" to phone, "inviteToken" to inviteToken),
        ).body()

    /**
     * Unit-returning calls like this one ignore the response body. Only a failure status matters,
     * and it surfaces as ApiError.
     */
    suspend fun logout() {
        write(HttpMethod.Post, "/api/auth/logout")
    }

    suspend fun googleSignIn(idToken: String): AuthResponse =
        write(HttpMethod.Post, "/api/auth/google", jsonOf("idToken" to idToken)).body()

    suspend fun appleSignIn(idToken: String): AuthResponse =
        write(HttpMethod.Post, "/api/auth/apple", jsonOf("idToken" to idToken)).body()

    suspend fun forgotPassword(emailOrHandle: String) {
        // The value goes under the email key whether it is an email address or a handle.
        write(HttpMethod.Post, "/api/auth/forgot-password", jsonOf("email" to emailOrHandle))
    }

    suspend fun resetPassword(emailOrHandle: String, token: String, newPassword: String) {
        // Uses the same email key as forgotPassword, together with the token and the new password.
        write(HttpMethod.Post, "/api/auth/reset-password", jsonOf("email" to emailOrHandle, "token" to token, "newPassword" to newPassword))
    }

    // ---------------------------------------------------------------- users and contacts

    suspend fun sendPushToken(token: String) {
        // The platform is always "android" for tokens registered by this client.
        write(HttpMethod.Post, "/api/users/push-token", jsonOf("token" to token, "platform" to "android"))
    }

    suspend fun sendPermissions(permissions: PermissionsBody) {
        // Calls send directly rather than write, because the body is a serializable data class
        // rather than a JsonObject. See PermissionsBody for how its nulls are handled.
        send(HttpMethod.Post, "/api/users/permissions") {
            contentType(ContentType.Application.Json)
            setBody(permissions)
        }
    }

    /**
     * The bytes are always labelled avatar.jpg and image/jpeg. The updated user comes back inside
     * the response envelope.
     */
    suspend fun uploadAvatar(bytes: ByteArray): User =
        upload("/api/users/avatar", bytes, "avatar.jpg", "image/jpeg").body<UserResponse>().user

    /**
     * PUT sends the full set of profile fields each time, and a missing phone goes as JSON null.
     */
    suspend fun updateProfile(username: String, email: String, phone: String?): User =
        write(HttpMethod.Put, "/api/users/me", jsonOf("username" to username, "email" to email, "phone" to phone)).body<UserResponse>().user

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        // Both passwords go in one JSON body. A rejection arrives as ApiError carrying the
        // server's message.
        write(HttpMethod.Post, "/api/users/me/password", jsonOf("currentPassword" to currentPassword, "newPassword" to newPassword))
    }

    /**
     * q is never null, so the parameter is always sent, even when it is empty.
     */
    suspend fun searchUsers(q: String): List<User> = get<UsersResponse>("/api/users/search", "q" to q).users

    suspend fun listContacts(): List<User> = get<ContactsResponse>("/api/contacts").contacts

    suspend fun addContact(userId: Int) {
        // The user id goes in the body here, but in the path for removeContact.
        write(HttpMethod.Post, "/api/contacts", jsonOf("userId" to userId))
    }

    suspend fun removeContact(userId: Int) {
        // DELETE with the id in the path and no body.
        write(HttpMethod.Delete, "/api/contacts/$userId")
    }

    // ---------------------------------------------------------------- channels

    suspend fun listChannels(): ChannelListResponse = get("/api/channels")

    /**
     * description and pin go as JSON null when absent. type is passed through as the caller's
     * string.
     */
    suspend fun createChannel(name: String, description: String?, type: String, pin: String?): Channel =
        write(HttpMethod.Post, "/api/channels", jsonOf("name" to name, "description" to description, "type" to type, "pin" to pin))
            .body<ChannelResponse>().channel

    /**
     * Returns the whole detail response rather than unwrapping a single field.
     */
    suspend fun getChannel(id: Int): ChannelDetailResponse = get("/api/channels/$id")

    suspend fun leaveChannel(id: Int) {
        // leaveChannel and pinChannel are body-less POSTs on the channel path, and their responses
        // are ignored.
        write(HttpMethod.Post, "/api/channels/$id/leave")
    }

    suspend fun pinChannel(id: Int) {
        write(HttpMethod.Post, "/api/channels/$id/pin")
    }

    /** Mutes the channel's notifications for durationMinutes, or until unmuted when null; the channel comes back with isMuted. */
    suspend fun muteChannel(id: Int, durationMinutes: Int?): Channel =
        write(HttpMethod.Post, "/api/channels/$id/mute", jsonOf("durationMinutes" to durationMinutes)).body<ChannelResponse>().channel

    /**
     * Sends the target under the userId key and returns the channel from the response envelope.
     */
    suspend fun openDirectChannel(targetUserId: Int): Channel =
        write(HttpMethod.Post, "/api/channels/direct", jsonOf("userId" to targetUserId)).body<ChannelResponse>().channel

    suspend fun addChannelMember(channelId: Int, userId: Int) {
        // Adding uses POST with the user in the body, while removing uses DELETE with the user in
        // the path.
        write(HttpMethod.Post, "/api/channels/$channelId/members", jsonOf("userId" to userId))
    }

    suspend fun removeChannelMember(channelId: Int, userId: Int) {
        write(HttpMethod.Delete, "/api/channels/$channelId/members/$userId")
    }

    /** Mutes ([banned]) or unmutes a member's voice in the channel. */
    suspend fun setMemberVoiceBan(channelId: Int, userId: Int, banned: Boolean) {
        // banned is sent as a JSON boolean, so one endpoint both sets and clears the ban.
        write(HttpMethod.Post, "/api/channels/$channelId/members/$userId/voice-ban", jsonOf("banned" to banned))
    }

    /** Keeps a member from talking for [minutes]; 0 lifts it. */
    suspend fun tempMuteMember(channelId: Int, userId: Int, minutes: Int) {
        // minutes is sent as a JSON number, and 0 goes out like any other value.
        write(HttpMethod.Post, "/api/channels/$channelId/members/$userId/temp-mute", jsonOf("minutes" to minutes))
    }

    /** Removes a member, who can't come back. */
    suspend fun banChannelMember(channelId: Int, userId: Int) {
        // A body-less POST, unlike removeChannelMember, which uses DELETE.
        write(HttpMethod.Post, "/api/channels/$channelId/members/$userId/ban")
    }

    /** The text of a voice message, when the server offers transcription. */
    suspend fun transcribeMessage(messageId: Int): String =
        write(HttpMethod.Post, "/api/messages/$messageId/transcribe").body<MessageResponse>().message.transcription.orEmpty()

    /**
     * Fetches the channel's messages in one request with no paging parameters.
     */
    suspend fun listMessages(channelId: Int): List<Message> = get<MessagesResponse>("/api/channels/$channelId/messages").messages

    /**
     * content is sent as given, and the created message is unwrapped from MessageResponse.
     */
    suspend fun sendMessage(channelId: Int, content: String): Message =
        write(HttpMethod.Post, "/api/channels/$channelId/messages", jsonOf("content" to content)).body<MessageResponse>().message

    /**
     * The whole file is read into memory before the upload. duration and isPTT go as text form
     * fields, so 3.5 and true become "3.5" and "true".
     */
    suspend fun sendVoice(channelId: Int, file: File, duration: Double, mime: String, fileName: String, isPTT: Boolean = false): Message =
        upload(
            "/api/channels/$channelId/voice",
            file.readBytes(),
            fileName,
            mime,
            mapOf("duration" to duration.toString(), "isPTT" to isPTT.toString()),
        ).body<MessageResponse>().message

    /**
     * Same upload path as sendVoice, but with no extra form fields.
     */
    suspend fun sendAttachment(channelId: Int, bytes: ByteArray, fileName: String, mimeType: String): Message =
        upload("/api/channels/$channelId/attachments", bytes, fileName, mimeType).body<MessageResponse>().message

    suspend fun deleteMessage(messageId: Int) {
        write(HttpMethod.Delete, "/api/messages/$messageId")
    }

    suspend fun listChannelInvites(channelId: Int): List<ChannelInvite> =
        get<ChannelInviteListResponse>("/api/channels/$channelId/invites").invites

    /**
     * expiryDays and maxUses each go as JSON null when not set.
     */
    suspend fun createChannelInvite(channelId: Int, expiryDays: Int?, maxUses: Int?): ChannelInvite =
        write(HttpMethod.Post, "/api/channels/$channelId/invites", jsonOf("expiryDays" to expiryDays, "maxUses" to maxUses))
            .body<ChannelInviteResponse>().invite

    suspend fun revokeChannelInvite(channelId: Int, inviteId: Int) {
        // Both the channel id and the invite id go in the path, with no body.
        write(HttpMethod.Delete, "/api/channels/$channelId/invites/$inviteId")
    }

    /**
     * The token is placed in the path. joinByInvite uses the same token to join.
     */
    suspend fun previewInvite(token: String): InvitePreview = get<InvitePreviewResponse>("/api/invites/$token").invite

    suspend fun joinByInvite(token: String): Channel =
        write(HttpMethod.Post, "/api/invites/$token/join").body<ChannelResponse>().channel

    suspend fun getChannelLocations(channelId: Int): List<LiveLocation> =
        get<LocationsResponse>("/api/channels/$channelId/locations").locations

    /**
     * The channel id goes in the body rather than the path. accuracy defaults to null and is then
     * sent as JSON null.
     */
    suspend fun updateLocation(channelId: Int, latitude: Double, longitude: Double, accuracy: Double? = null) {
        write(
            HttpMethod.Post,
            "/api/locations",
            jsonOf("channelId" to channelId, "latitude" to latitude, "longitude" to longitude, "accuracy" to accuracy),
        )
    }

    // ---------------------------------------------------------------- other

    suspend fun listConversations(): List<Conversation> = get<ConversationsResponse>("/api/conversations").conversations

    /**
     * Returns the dashboard response whole, with no unwrapping.
     */
    suspend fun getDashboard(): DashboardResponse = get("/api/dashboard")

    suspend fun listRecordings(): List<Recording> = get<RecordingsResponse>("/api/recordings").recordings

    suspend fun deleteRecording(id: Int) {
        // DELETE with the recording id in the path. Any response body is ignored.
        write(HttpMethod.Delete, "/api/recordings/$id")
    }

    suspend fun listMySuggestions(): List<Suggestion> = get<SuggestionListResponse>("/api/suggestions/mine").suggestions

    /**
     * All three fields are required strings, and category is passed through unchecked.
     */
    suspend fun createSuggestion(title: String, content: String, category: String): Suggestion =
        write(HttpMethod.Post, "/api/suggestions", jsonOf("title" to title, "content" to content, "category" to category))
            .body<SuggestionResponse>().suggestion

    /**
     * Decodes straight into ServerCapabilities, so a body without transcription reads as false.
     */
    suspend fun fetchCapabilities(): ServerCapabilities = get("/api/capabilities")

    /**
     * Each entry becomes a WebRTC IceServer built with all its URLs. A missing username or
     * credential becomes an empty string.
     */
    suspend fun fetchIceServers(): List<PeerConnection.IceServer> =
        get<IceServersResponse>("/api/rtc/ice-servers").iceServers.map { entry ->
            PeerConnection.IceServer.builder(entry.urls)
                .setUsername(entry.username ?: "")
                .setPassword(entry.credential ?: "")
                .createIceServer()
        }

    // ---------------------------------------------------------------- admin

    suspend fun adminListUsers(search: String? = null): List<AdminUser> =
        get<AdminUsersResponse>("/api/admin/users", "search" to search).users

    /**
     * Uses the same AdminUsersResponse envelope as adminListUsers, but on its own path with no
     * query.
     */
    suspend fun adminListPendingUsers(): List<AdminUser> = get<AdminUsersResponse>("/api/admin/users/pending").users

    suspend fun adminApproveUser(id: Int, channelIds: List<Int>) {
        // channelIds becomes a JSON array through element's list case, and an empty list is sent
        // as [].
        write(HttpMethod.Post, "/api/admin/users/$id/approve", jsonOf("channelIds" to channelIds))
    }

    suspend fun adminRejectUser(id: Int) {
        write(HttpMethod.Post, "/api/admin/users/$id/reject")
    }

    /**
     * role is passed as a plain string, and phone goes as JSON null when absent.
     */
    suspend fun adminCreateUser(username: String, email: String, password: String, phone: String?, role: String) {
        write(
            HttpMethod.Post,
            "/api/admin/users",
            jsonOf("username" to username, "email" to email, "password" to password, "phone" to phone, "role" to role),
        )
    }

    suspend fun adminUpdateUser(id: Int, username: String, email: String, phone: String?, role: String) {
        // PUT sends every editable field each time, with phone as JSON null when absent.
        write(HttpMethod.Put, "/api/admin/users/$id", jsonOf("username" to username, "email" to email, "phone" to phone, "role" to role))
    }

    suspend fun adminResetPassword(id: Int, newPassword: String) {
        // Only the new password is sent. The user id travels in the path.
        write(HttpMethod.Post, "/api/admin/users/$id/reset-password", jsonOf("newPassword" to newPassword))
    }

    suspend fun adminDeleteUser(id: Int) {
        write(HttpMethod.Delete, "/api/admin/users/$id")
    }

    suspend fun adminBanAccount(id: Int, reason: String?) {
        // reason goes as JSON null when not given. unban takes no body.
        write(HttpMethod.Post, "/api/admin/users/$id/ban", jsonOf("reason" to reason))
    }

    suspend fun adminUnbanAccount(id: Int) {
        write(HttpMethod.Post, "/api/admin/users/$id/unban")
    }

    /**
     * Unwraps only the channels list from the admin response.
     */
    suspend fun adminListChannels(): List<Channel> = get<ChannelsOnlyResponse>("/api/admin/channels").channels

    suspend fun adminDeleteChannel(id: Int) {
        write(HttpMethod.Delete, "/api/admin/channels/$id")
    }

    suspend fun adminGetLogs(): List<ActivityLog> = get<LogsResponse>("/api/admin/logs").logs

    /**
     * Returns the analytics response whole, with no unwrapping.
     */
    suspend fun adminGetAnalytics(): AnalyticsResponse = get("/api/admin/analytics")

    /**
     * A null status drops the query parameter entirely.
     */
    suspend fun adminListSuggestions(status: String?): List<Suggestion> =
        get<SuggestionListResponse>("/api/admin/suggestions", "status" to status).suggestions

    /**
     * The note goes under the adminNote key. This is the only PATCH request in this client.
     */
    suspend fun adminUpdateSuggestion(id: Int, status: String, note: String?): Suggestion =
        write(HttpMethod.Patch, "/api/admin/suggestions/$id", jsonOf("status" to status, "adminNote" to note))
            .body<SuggestionResponse>().suggestion

    /**
     * Each row decodes as UserPermissionRow, with its nested PermissionsBody when present.
     */
    suspend fun adminListUserPermissions(): List<UserPermissionRow> = get<PermissionRowsResponse>("/api/admin/permissions").users

    suspend fun adminListBroadcasts(): List<Broadcast> = get<BroadcastsResponse>("/api/admin/broadcasts").broadcasts

    /**
     * targetChannelId and targetUserIds each go as JSON null when absent. A list becomes a JSON
     * array of numbers.
     */
    suspend fun adminCreateBroadcast(
        title: String,
        body: String,
        targetType: String,
        targetChannelId: Int?,
        targetUserIds: List<Int>?,
    ): Broadcast =
        write(
            HttpMethod.Post,
            "/api/admin/broadcasts",
            jsonOf(
                "title" to title,
                "body" to body,
                "targetType" to targetType,
                "targetChannelId" to targetChannelId,
                "targetUserIds" to targetUserIds,
            ),
        ).body<BroadcastResponse>().broadcast

    /**
     * A body-less POST that returns the broadcast from the response envelope.
     */
    suspend fun adminSendBroadcast(id: Int): Broadcast =
        write(HttpMethod.Post, "/api/admin/broadcasts/$id/send").body<BroadcastResponse>().broadcast

    suspend fun adminDeleteBroadcast(id: Int) {
        write(HttpMethod.Delete, "/api/admin/broadcasts/$id")
    }

    /**
     * Returns every user's live location from the admin path, with the same envelope as
     * getChannelLocations.
     */
    suspend fun getAllUserLocations(): List<LiveLocation> = get<LocationsResponse>("/api/admin/locations").locations
}
