/*
 * Keeps an auth token in encrypted shared preferences and mirrors it in a state flow that
 * observers collect. On construction it loads the stored token. If none is stored, it copies a
 * token from the older unencrypted DataStore into the encrypted store and clears the old store.
 * setToken and clear write storage on the IO dispatcher and then update the flow.
 */
package qa.tab.walkietalkie.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The token's old, unencrypted store, which TokenStore migrates from. */
private val Context.legacyDataStore by preferencesDataStore(name = "walkie_auth")

/**
 * Secure storage for auth token using EncryptedSharedPreferences.
 *
 * Migration: when no token is stored yet, reads an existing token from the legacy
 * DataStore, writes it to EncryptedSharedPreferences, and clears the legacy DataStore.
 */
class TokenStore(private val context: Context) {

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
    }

    private val legacyAuthTokenKey = stringPreferencesKey("auth_token")

    // Lazy, so the master key and encrypted file are first opened by the read in init; a failure
    // there is caught in init.
    private val securePrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "walkie_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private val tokenFlow = MutableStateFlow<String?>(null)

    init {
        try {
            val existing = securePrefs.getString(KEY_AUTH_TOKEN, null)
            if (existing != null) {
                tokenFlow.value = existing
            } else {
                // Migrate from legacy DataStore
                runBlocking {
                    // The surrounding runBlocking holds the constructing thread until the legacy
                    // read and clear finish, so the flow holds any migrated token once
                    // construction returns.
                    val legacy = context.legacyDataStore.data
                        .map { it[legacyAuthTokenKey] }
                        .first()
                    if (legacy != null) {
                        // The token is copied before the legacy store is cleared.
                        securePrefs.edit().putString(KEY_AUTH_TOKEN, legacy).apply()
                        context.legacyDataStore.edit { it.clear() }
                        tokenFlow.value = legacy
                        Log.i("TokenStore", "Migrated auth token from legacy DataStore to EncryptedSharedPreferences")
                    }
                }
            }
        } catch (e: Exception) {
            // Every init failure, including one in migration, is only logged and leaves the flow
            // at null.
            Log.w("TokenStore", "TokenStore init failed: ${e.message}")
        }
    }

    // Collectors of the state flow receive its current value first, then each later write.
    val authToken: Flow<String?> = tokenFlow

    // Reads storage on each call rather than the flow.
    fun getToken(): String? = securePrefs.getString(KEY_AUTH_TOKEN, null)

    suspend fun setToken(token: String?) {
        withContext(Dispatchers.IO) {
            securePrefs.edit().apply {
                if (token != null) putString(KEY_AUTH_TOKEN, token)
                else remove(KEY_AUTH_TOKEN)
                // apply() updates the in-memory preferences at once, so a getToken that follows
                // sees the new value.
                apply()
            }
            tokenFlow.value = token
        }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            // Removes every key in the encrypted file, not only the token, and the legacy store is
            // cleared too.
            securePrefs.edit().clear().apply()
            context.legacyDataStore.edit { it.clear() }
            tokenFlow.value = null
        }
    }
}
