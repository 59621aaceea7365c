/*
 * Runs a three-page onboarding flow and stores, in a private SharedPreferences file, whether it
 * has been completed. hasSeenOnboarding reads the flag that OnboardingScreen writes when the user
 * either skips or presses the last page's button. The current page index is local state: the main
 * button advances it, and the dot row and the shown slide both follow it. Once the flag is
 * written, onFinish hands control back to the caller.
 */
package qa.tab.walkietalkie.ui.screens.onboarding

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.components.WTButton
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * The preferences file name and key are shared by the reader and the writer; changing either makes
 * earlier completions read as unseen.
 */
private const val PREFS = "onboarding"
private const val KEY_SEEN = "seen"

/** True once the user finished or skipped the onboarding. */
fun hasSeenOnboarding(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SEEN, false)

/**
 * The order of this list sets the page order; its size sets the number of dots and which page
 * counts as last.
 */
private val slides = listOf(
    OnboardingSlide(Icons.Filled.Mic, R.string.onboarding_slide1_title, R.string.onboarding_slide1_subtitle),
    OnboardingSlide(Icons.AutoMirrored.Filled.Chat, R.string.onboarding_slide2_title, R.string.onboarding_slide2_subtitle),
    OnboardingSlide(Icons.Filled.Call, R.string.onboarding_slide3_title, R.string.onboarding_slide3_subtitle),
)

/** Three slides shown before the first sign-in; finishing or skipping records that they were seen. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // Held with remember, so the flow restarts at page 0 if the activity is recreated.
    var page by remember { mutableIntStateOf(0) }
    // Skip and the final button both go through this lambda. The write uses apply(), which saves
    // asynchronously, and onFinish runs right after it.
    val finish = {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply()
        onFinish()
    }
    // page stays within 0..lastIndex, because it is only incremented when the current page is not
    // the last one.
    val slide = slides[page]
    Column(modifier = Modifier.fillMaxSize().background(WTColor.background).padding(24.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = finish, content = OnboardingLabels.skip)
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(140.dp).clip(CircleShape).background(WTColor.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(slide.icon, contentDescription = null, tint = WTColor.primary, modifier = Modifier.size(64.dp))
            }
            Spacer(Modifier.height(32.dp))
            Text(stringResource(slide.titleRes), color = WTColor.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(slide.subtitleRes), color = WTColor.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.Center) {
            // One dot per slide: the current one is 10 dp in the primary colour, the others are 8
            // dp in the border colour.
            slides.indices.forEach { i ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (i == page) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i == page) WTColor.primary else WTColor.border),
                )
            }
        }
        // On the last page, the button label changes to "get started" and it finishes the flow
        // instead of incrementing page.
        val last = page == slides.lastIndex
        WTButton(
            stringResource(if (last) R.string.onboarding_get_started else R.string.onboarding_next),
            { if (last) finish() else page += 1 },
        )
    }
}
