/*
 * Shows a fixed waiting page after registration: an hourglass badge, a title, the message passed
 * in, three numbered steps and a button back to login. The steps are hard-coded, the first drawn
 * as done and the other two as pending. Nothing here updates them. The button and the scrolling
 * are the only interactive parts.
 */
package qa.tab.walkietalkie.ui.screens.auth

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.components.WTButton
import qa.tab.walkietalkie.ui.theme.WTColor

/** After registering without an invite: the account waits for an administrator, in three steps. */
@Composable
fun PendingApprovalScreen(
    message: String,
    onBackToLogin: () -> Unit,
) {
    // Scroll comes before padding, so the padding scrolls with the content instead of framing the
    // viewport.
    Column(
        modifier = Modifier.fillMaxSize().background(WTColor.background).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Box(
            modifier = Modifier.size(88.dp).clip(CircleShape).background(WTColor.warning.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.HourglassTop, contentDescription = null, tint = WTColor.warning, modifier = Modifier.size(44.dp))
        }
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.pending_title), color = WTColor.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The body text comes from the caller and is shown as given, centred.
        Text(message, color = WTColor.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        // Only the first step is marked done. done picks the circle and number colours in
        // PendingStep.
        PendingStep(1, stringResource(R.string.pending_step1_title), stringResource(R.string.pending_step1_subtitle), done = true)
        PendingStep(2, stringResource(R.string.pending_step2_title), stringResource(R.string.pending_step2_subtitle), done = false)
        PendingStep(3, stringResource(R.string.pending_step3_title), stringResource(R.string.pending_step3_subtitle), done = false)
        Spacer(Modifier.height(28.dp))
        // WTButton keeps its defaults here, enabled and not loading, so each tap reaches
        // onBackToLogin.
        WTButton(stringResource(R.string.pending_back_to_login), onBackToLogin)
    }
}

/**
 * One numbered card: a circle holding the number beside a title and subtitle. The circle is green
 * with white text when done, and a faint primary tint with primary text otherwise.
 */
@Composable
private fun PendingStep(number: Int, title: String, subtitle: String, done: Boolean) {
    // Modifier order matters. Padding before the clip spaces the cards apart, while the clip, fill
    // and inner padding after it give each card its rounded background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(WTColor.surfaceAlt)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32dp circle is clipped before it is filled, so the colour stays inside the round
        // shape.
        Box(
            modifier = Modifier.size(32.dp).clip(CircleShape).background(if (done) WTColor.success else WTColor.primary.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", color = if (done) Color.White else WTColor.primary, fontWeight = FontWeight.Bold)
        }
        Column {
            Text(title, color = WTColor.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = WTColor.textSecondary, fontSize = 12.sp)
        }
    }
}
