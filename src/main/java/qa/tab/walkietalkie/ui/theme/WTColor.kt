package qa.tab.walkietalkie.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Walkie Talkie Color Palette
 *
 * Unified design system for the Walkie Talkie application.
 * Includes status colors for communication state.
 */
object WTColor {

    // ============================================================
    // Brand Colors
    // ============================================================

    /** Primary brand color */
    val Primary = Color(0xFFA47551)

    /** Primary variant - Darker shade of primary */
    val PrimaryDark = Color(0xFF936342)

    /** Primary light variant - For backgrounds and highlights */
    val PrimaryLight = Color(0xFFC89978)

    // ============================================================
    // Status Colors
    // ============================================================

    /** Online status - Green indicating connected/available user */
    val Online = Color(0xFF22C55E)

    /** Offline status - Gray indicating disconnected/unavailable user */
    val Offline = Color(0xFF9CA3AF)

    /** Busy/Error status - Red indicating recording or error state */
    val Busy = Color(0xFFEF4444)

    /** Success color - Green for success messages */
    val Success = Color(0xFF22C55E)

    /** Error color - Same value as busy */
    val Error = Busy

    /** Warning color - Amber for warnings */
    val Warning = Color(0xFFF59E0B)

    // ============================================================
    // Accent Colors
    // ============================================================

    /** Accent color */
    val Accent = Color(0xFF6366F1)

    // ============================================================
    // Background Colors
    // ============================================================

    /** Light theme background - Off-white */
    val BackgroundLight = Color(0xFFFAFAFA)

    /** Dark theme background - Very dark */
    val BackgroundDark = Color(0xFF111417)

    // ============================================================
    // Surface Colors
    // ============================================================

    /** Light theme surface - Pure white */
    val SurfaceLight = Color(0xFFFFFFFF)

    /** Dark theme surface */
    val SurfaceDark = Color(0xFF1C2025)

    /** Light theme surface alt - For cards */
    val SurfaceAltLight = Color(0xFFF5F1EC)

    /** Dark theme surface alt - Slightly lighter than surface */
    val SurfaceAltDark = Color(0xFF242A30)

    // ============================================================
    // Text Colors (use @Composable variants for proper theme support)
    // ============================================================

    /** Light theme primary text - Near black */
    val TextPrimaryLight = Color(0xFF1A1A1A)

    /** Dark theme primary text - Off-white */
    val TextPrimaryDark = Color(0xFFF5F5F5)

    /** Light theme secondary text - Medium gray */
    val TextSecondaryLight = Color(0xFF666666)

    /** Dark theme secondary text - Medium gray */
    val TextSecondaryDark = Color(0xFFA0A0A0)

    // ============================================================
    // Border Colors
    // ============================================================

    /** Light theme border - Light gray */
    val BorderLight = Color(0xFFE5E5E5)

    /** Dark theme border */
    val BorderDark = Color(0xFF2E353B)

    // ============================================================
    // Message Bubble Colors
    // ============================================================

    /** Other user's message bubble - Light theme */
    val OtherMessageLight = Color(0xFFF0EBE3)

    /** Other user's message bubble - Dark theme */
    val OtherMessageDark = Color(0xFF2A2F35)

    // ============================================================
    // Helper Composable Properties
    // ============================================================

    /**
     * Background color that adapts to current theme
     */
    val Background: Color
        @Composable
        get() = if (isSystemInDarkTheme()) BackgroundDark else BackgroundLight

    /**
     * Surface color that adapts to current theme
     */
    val Surface: Color
        /**
         * Reads the system setting on each access instead of caching it, so composables that read
         * it recompose when the setting changes.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) SurfaceDark else SurfaceLight

    /**
     * Alternative surface color for cards (adapts to current theme)
     */
    val SurfaceAlt: Color
        /**
         * Card surface. It follows the same system dark or light choice as Surface, so the two
         * always match.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) SurfaceAltDark else SurfaceAltLight

    /**
     * Primary text color that adapts to current theme
     */
    val TextPrimary: Color
        /**
         * Needs a composable context. Code outside composition must pick TextPrimaryDark or
         * TextPrimaryLight itself.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) TextPrimaryDark else TextPrimaryLight

    /**
     * Secondary text color that adapts to current theme
     */
    val TextSecondary: Color
        /**
         * Same system-driven switch as TextPrimary, so primary and secondary text always come from
         * the same theme.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) TextSecondaryDark else TextSecondaryLight

    /**
     * Border color that adapts to current theme
     */
    val Border: Color
        /**
         * Chooses between BorderDark and BorderLight. A new theme pair needs both constants plus a
         * getter like this one.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) BorderDark else BorderLight

    /**
     * Other user's message bubble color that adapts to current theme
     */
    val OtherMessage: Color
        /**
         * Other users' bubbles switch with the system theme, while MyMessage keeps the same color
         * in both themes.
         */
        @Composable
        get() = if (isSystemInDarkTheme()) OtherMessageDark else OtherMessageLight

    /**
     * My message bubble - Primary color (consistent across themes)
     */
    val MyMessage: Color
        @Composable
        get() = Primary

    // ============================================================
    // Lower-case names, as the screens read them (JVM names apart from the getters above)
    // ============================================================

    @get:JvmName("primary")
    val primary get() = Primary
    @get:JvmName("primaryDark")
    val primaryDark get() = PrimaryDark
    @get:JvmName("online")
    val online get() = Online
    @get:JvmName("success")
    val success get() = Success
    @get:JvmName("error")
    val error get() = Error
    @get:JvmName("warning")
    val warning get() = Warning
    @get:JvmName("accent")
    val accent get() = Accent
    @get:JvmName("background")
    val background: Color @Composable get() = Background
    @get:JvmName("surface")
    val surface: Color @Composable get() = Surface
    @get:JvmName("surfaceAlt")
    val surfaceAlt: Color @Composable get() = SurfaceAlt
    @get:JvmName("textPrimary")
    val textPrimary: Color @Composable get() = TextPrimary
    @get:JvmName("textSecondary")
    val textSecondary: Color @Composable get() = TextSecondary
    @get:JvmName("border")
    val border: Color @Composable get() = Border
}
