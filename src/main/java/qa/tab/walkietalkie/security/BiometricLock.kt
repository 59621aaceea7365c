package qa.tab.walkietalkie.security

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import qa.tab.walkietalkie.R

/**
 * The app lock: when the user turned it on (profile), the app starts locked and locks again after a while in
 * the background, until a fingerprint or face check succeeds.
 */
object BiometricLock {
    private const val PREFS = "security_prefs"
    private const val KEY_ENABLED = "biometric_lock_enabled"
    /** Time in the background after which the app locks again; a short trip (the prompt itself) does not. */
    private const val GRACE_MS = 30_000L

    private var prefs: SharedPreferences? = null
    private var backgroundedAt = 0L

    private val _isEnabled = MutableStateFlow(false)
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _isEnabled.value = p.getBoolean(KEY_ENABLED, false)
        _isLocked.value = _isEnabled.value
    }

    /** True when the device has a fingerprint or face enrolled. */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    fun setEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
        _isEnabled.value = enabled
        if (!enabled) _isLocked.value = false
    }

    fun promptAuth(activity: FragmentActivity, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.biometric_prompt_title))
            .setSubtitle(activity.getString(R.string.biometric_prompt_subtitle))
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        prompt.authenticate(info)
    }

    fun unlock() {
        _isLocked.value = false
    }

    fun onEnteredBackground() {
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    fun onWillEnterForeground() {
        if (_isEnabled.value && backgroundedAt != 0L && SystemClock.elapsedRealtime() - backgroundedAt >= GRACE_MS) {
            _isLocked.value = true
        }
        backgroundedAt = 0L
    }
}
