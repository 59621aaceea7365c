/*
 * Signs a user in with Google or Apple and turns the backend's answer into a session token and
 * user. Each path gets an ID token from the provider, Google through Credential Manager and Apple
 * through AppleWebFlow, sends it to the app's API client, then unpacks the response in
 * authResponseToPair. Provider and response failures are thrown as ApiError with a localized
 * message.
 */
package qa.tab.walkietalkie.data.auth

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.data.models.AuthResponse
import qa.tab.walkietalkie.data.models.User

object SocialAuth {

    fun isGoogleConfigured(): Boolean =
        "YOUR_GOOGLE_WEB_CLIENT_ID".isNotBlank()

    // Sign in with Apple is currently switched off.
    val isAppleConfigured: Boolean
        get() = false

    suspend fun signInWithGoogle(activity: Activity): Pair<String, User> {
        if (!isGoogleConfigured()) {
            throw ApiError(activity.getString(R.string.google_not_configured), 400)
        }

        // A fresh random nonce is made for every request and set on the Google option.
        val rawNonce = UUID.randomUUID().toString()
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_GOOGLE_WEB_CLIENT_ID")
            .setFilterByAuthorizedAccounts(false)
            .setNonce(rawNonce)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(activity)
        val response = try {
            // getCredential shows the account picker for this activity, so it runs on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                credentialManager.getCredential(activity, request)
            }
        } catch (e: GetCredentialException) {
            // A user cancelling the picker also lands here; the exception message is used when
            // present, else a generic string.
            throw ApiError(e.message ?: activity.getString(R.string.google_signin_failed), null)
        }

        val googleCredential = try {
            // createFrom throws if the returned credential is not a Google ID token, and any such
            // failure is reported as an invalid response.
            GoogleIdTokenCredential.createFrom(response.credential.data)
        } catch (e: Exception) {
            throw ApiError(activity.getString(R.string.google_invalid_response), null)
        }

        val authResponse = WalkieTalkieApp.instance.apiClient.googleSignIn(
            idToken = googleCredential.idToken,
        )
        return authResponseToPair(authResponse)
    }

    suspend fun signInWithApple(activity: Activity): Pair<String, User> {
        // Suspends until the WebView reaches the redirect or the coroutine is cancelled; its
        // ApiError propagates unchanged.
        val idToken = AppleWebFlow.runInteractive(activity)
        val authResponse = WalkieTalkieApp.instance.apiClient.appleSignIn(idToken = idToken)
        return authResponseToPair(authResponse)
    }

    private fun authResponseToPair(authResponse: AuthResponse): Pair<String, User> {
        // A missing token or user makes the whole sign-in fail, so callers never get a partial
        // pair.
        val token = authResponse.token
            ?: throw ApiError(WalkieTalkieApp.instance.getString(R.string.server_invalid_response), null)
        val user = authResponse.user
            ?: throw ApiError(WalkieTalkieApp.instance.getString(R.string.server_invalid_response), null)
        return token to user
    }
}
