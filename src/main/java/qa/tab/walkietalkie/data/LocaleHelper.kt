/*
 * Persists the chosen app language in private shared preferences and builds contexts configured
 * for a given language. getLanguage falls back to the system locale until setLanguage has stored a
 * value.
 */
package qa.tab.walkietalkie.data

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object LocaleHelper {

    private const val PREFS_NAME = "locale_prefs"
    private const val KEY_LANG = "lang"
    const val DEFAULT_LANG = "ar"

    fun getLanguage(context: Context): String {
        val stored = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANG, null)
        if (stored != null) return stored
        // Only Arabic is kept from the system locale; any other, such as "fr", yields "en".
        val system = Resources.getSystem().configuration.locales[0].language.lowercase()
        return if (system == "ar") "ar" else "en"
    }

    fun setLanguage(context: Context, lang: String) {
        // apply writes to disk in the background, but later getLanguage calls see the value at
        // once.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, lang).apply()
    }

    fun wrapContext(base: Context, lang: String): Context {
        val locale = Locale(lang)
        // Changes the default locale for the whole process, not just the returned context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Derives text direction from the locale, so "ar" gives right-to-left.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
