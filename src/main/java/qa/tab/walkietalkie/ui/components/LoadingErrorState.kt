/*
 * Chooses between three screen states: a centred spinner, an error text with a retry button, or
 * the caller's content. The caller owns both flags and the retry action; nothing here clears an
 * error or starts loading. The same modifier goes to whichever branch is drawn, so callers size
 * all three states the same way.
 */
package qa.tab.walkietalkie.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.ui.theme.WTColor

/** A spinner while loading, the error with a retry button, or else [content]. */
@Composable
fun LoadingErrorState(
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Branch order sets the priority. Loading wins over an error, so if a retry sets the flag
    // before it clears the old message, only the spinner shows. Content appears only when neither
    // flag is set.
    when {
        isLoading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = WTColor.primary)
        }
        // Only a null message counts as no error.
        errorMessage != null -> Column(
            modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(errorMessage, color = WTColor.error, fontSize = 14.sp, textAlign = TextAlign.Center)
            // onRetry is passed through unchanged; resetting the error or the loading flag is up
            // to the caller, as the admin reload does.
            TextButton(onClick = onRetry) { Text(stringResource(R.string.state_retry), color = WTColor.primary) }
        }
        else -> content()
    }
}
