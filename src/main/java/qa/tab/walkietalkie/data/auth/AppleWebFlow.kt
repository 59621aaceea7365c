package qa.tab.walkietalkie.data.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.math.BigInteger
import java.security.SecureRandom

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiError

/**
 * Sign in with Apple via Apple's web authorization flow: a WebView loads Apple's
 * authorization page, and navigations to the redirect URI are intercepted to read
 * the id_token.
 */
object AppleWebFlow {

    /** Redirect target of the authorization; navigations to it are intercepted. */
    private const val REDIRECT_URI = "https://walkie.example/oauth/apple-callback"
    private const val SERVICES_ID = "YOUR_APPLE_SERVICES_ID"
    private const val APPLE_AUTHORIZE = "https://appleid.apple.com/auth/authorize"

    /**
     * Suspends until a navigation reaches REDIRECT_URI, then resumes with the id_token or throws
     * ApiError. The state is 130 random bits written in base 32 (at most 26 characters). It must
     * come back unchanged on the redirect.
     */
    @SuppressLint("SetJavaScriptEnabled")
    suspend fun runInteractive(activity: Activity): String = suspendCancellableCoroutine { cont ->
        val state = BigInteger(130, SecureRandom()).toString(32)
        // Uri.Builder percent-encodes each value, so the space in response_type is sent encoded.
        // The answer comes in the redirect's fragment, which the WebView hooks below can read (a
        // form_post answer is a POST body that they never see). Apple allows a fragment answer
        // only without the name and email scopes.
        val authUrl = Uri.parse(APPLE_AUTHORIZE).buildUpon()
            .appendQueryParameter("client_id", SERVICES_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "fragment")
            .appendQueryParameter("state", state)
            .build()
            .toString()

        // The WebView has to be created and used on the main thread, whichever thread resumed this
        // coroutine.
        activity.runOnUiThread {
            val webView = WebView(activity)
            // The page is taken off the activity once the redirect is handled or the sign-in is
            // cancelled.
            val close = Runnable { (webView.parent as? ViewGroup)?.removeView(webView); webView.destroy() }
            cont.invokeOnCancellation { activity.runOnUiThread(close) }
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object : WebViewClient() {
                // Devices on API 24 and later call the WebResourceRequest overload instead. Both
                // overloads run the same check.
                @Deprecated("Kept for pre-API-24 compatibility")
                override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean =
                    handleStatefulRedirect(Uri.parse(urlString), state, cont).also { if (it) view.post(close) }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean = handleStatefulRedirect(request.url, state, cont).also { if (it) view.post(close) }
            }
            activity.addContentView(
                webView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            webView.loadUrl(authUrl)
        }
    }

    private fun handleStatefulRedirect(
        uri: Uri,
        expectedState: String,
        cont: CancellableContinuation<String>
    ): Boolean {
        // Returning false lets the WebView load any URL outside the redirect URI, such as Apple's
        // own pages.
        if (!uri.toString().startsWith(REDIRECT_URI)) return false
        // The query is checked first, then the fragment's "key=value" pairs. Fragment values are
        // taken as-is, without URL-decoding.
        val returnedState = uri.getQueryParameter("state")
            ?: uri.fragment?.split('&')?.firstOrNull { it.startsWith("state=") }
                ?.substringAfter("=")
        // A missing or different state fails the sign-in. Returning true stops the redirect page
        // from loading.
        if (returnedState != expectedState) {
            cont.resumeWithException(
                ApiError(
                    WalkieTalkieApp.instance.getString(R.string.apple_setup_required),
                    null
                )
            )
            return true
        }
        return handleRedirect(uri, cont)
    }

    private fun handleRedirect(
        uri: Uri,
        cont: CancellableContinuation<String>
    ): Boolean {
        val url = uri.toString()
        if (!url.startsWith(REDIRECT_URI)) return false

        val idToken = uri.getQueryParameter("id_token")
            ?: uri.fragment?.split('&')?.firstOrNull { it.startsWith("id_token=") }
                ?.substringAfter("=")

        // An empty id_token fails the same way as a missing one.
        if (!idToken.isNullOrEmpty()) {
            cont.resume(idToken)
        } else {
            cont.resumeWithException(
                ApiError(
                    WalkieTalkieApp.instance.getString(R.string.apple_setup_required),
                    null
                )
            )
        }
        // Every navigation to the redirect URI is consumed, whether it succeeded or failed.
        return true
    }
}
