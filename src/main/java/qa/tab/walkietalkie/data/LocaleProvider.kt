/*
 * Supplies the app language to the composables inside it and re-renders them when it changes. The
 * language is read once, kept in remembered state, and each change rebuilds the wrapped context,
 * its configuration, the layout direction and the AppLocale value. These are provided together
 * through composition locals. A descendant calling setLanguage persists the choice and updates
 * that state, which triggers the rebuild.
 */
package qa.tab.walkietalkie.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Reading this outside a LocaleProvider throws. Being static, a new value recomposes all of the
 * content.
 */
val LocalAppLocale: ProvidableCompositionLocal<AppLocale> = staticCompositionLocalOf<AppLocale> {
    error("LocalAppLocale not provided")
}

@Composable
fun LocaleProvider(content: @Composable () -> Unit) {
    val originalContext = LocalContext.current
    // Stored preferences are read only on first composition; later changes must come through
    // setLanguage to take effect here.
    val currentLang = remember { mutableStateOf(LocaleHelper.getLanguage(originalContext)) }

    val wrappedContext = remember(currentLang.value) {
        LocaleHelper.wrapContext(originalContext, currentLang.value)
    }

    // LocalContext is overridden with the locale-wrapped context, so
    // LocalConfiguration is overridden with its configuration to match.
    val overriddenConfiguration = remember(currentLang.value) {
        wrappedContext.resources.configuration
    }

    // Every language other than "ar" is laid out left-to-right.
    val layoutDirection = if (currentLang.value == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr

    val appLocale = remember(currentLang.value) {
        AppLocale(
            language = currentLang.value,
            setLanguage = { newLang ->
                if (newLang != currentLang.value) {
                    LocaleHelper.setLanguage(originalContext, newLang)
                    currentLang.value = newLang
                }
            }
        )
    }

    CompositionLocalProvider(
        LocalAppLocale provides appLocale,
        LocalContext provides wrappedContext,
        LocalConfiguration provides overriddenConfiguration,
        LocalLayoutDirection provides layoutDirection,
    ) {
        content()
    }
}
