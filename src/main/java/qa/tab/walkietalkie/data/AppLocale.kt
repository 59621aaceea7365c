package qa.tab.walkietalkie.data

/**
 * language is compared with "ar" by LocaleProvider to choose right-to-left layout.
 */
data class AppLocale(
    val language: String,                  // "ar" or "en"
    val setLanguage: (String) -> Unit,     // switch + persist
)
