/*
 * Renders a screen where the user submits a suggestion and sees the suggestions they sent before,
 * both backed by the app-wide `apiClient`. All screen state is held in `remember`ed Compose state
 * inside `SuggestionsScreen`. Coroutines launched from `rememberCoroutineScope` call the client
 * and write results back into that state, which triggers recomposition. A list load runs once on
 * entry and again on refresh or after a successful send. Both paths share one `errorMessage`,
 * which is shown inside the submit card. Each stored suggestion is drawn by `SuggestionCard`,
 * which asks `statusDisplay` to turn the raw status string into a label and colour.
 */
package qa.tab.walkietalkie.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.Suggestion
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Category chips in display order. The first value of each entry is the key passed to
 * `createSuggestion` and compared against `category`. The second is the string resource shown on
 * the chip. The key "general" must stay in this list because the form starts with it and resets to
 * it after a send.
 */
private val Categories = listOf(
    CategoryOption("general", R.string.suggestion_category_general),
    CategoryOption("feature", R.string.suggestion_category_feature),
    CategoryOption("bug", R.string.suggestion_category_bug),
    CategoryOption("ui", R.string.suggestion_category_ui),
)

@Composable
fun SuggestionsScreen(onBack: () -> Unit) {
    // Read on every recomposition through the application singleton rather than passed in, so this
    // screen depends on the app instance being initialised.
    val apiClient = WalkieTalkieApp.instance.apiClient
    // The scope is cancelled when the screen leaves composition, which also cancels any load or
    // send still in flight.
    val scope = rememberCoroutineScope()

    // Plain `remember` keeps these values across recompositions only. They are lost if the
    // composable is removed or the activity is recreated.
    var suggestions by remember { mutableStateOf<List<Suggestion>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }

    var subject by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // Holds a key from `Categories`, not a label. Chip taps and the post-send reset are the only
    // writers.
    var category by remember { mutableStateOf("general") }

    // Local helper so both the entry effect and the refresh button can start a load. The error is
    // cleared before the request. On failure the message is stored as is, so an exception with a
    // null message leaves no error line. `finally` clears the loading flag on both success and
    // failure.
    fun loadSuggestions() {
        scope.launch {
            isLoading = true
            errorMessage = null
            try {
                suggestions = apiClient.listMySuggestions()
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isLoading = false
            }
        }
    }

    // The `Unit` key makes the effect run once when the screen enters composition, not on each
    // recomposition. The load itself runs in `scope`, so it outlives this effect's own coroutine.
    LaunchedEffect(Unit) {
        loadSuggestions()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WTColor.background)
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(WTColor.primary)
                .padding(start = 12.dp, end = 12.dp, top = 60.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White,
                )
            }
            // The weight lets the title take all space between the back button and the trailing
            // spacer, so `TextAlign.Center` centres it within that gap.
            Text(
                text = stringResource(R.string.suggestions_title),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Offsets the back button on the left so the centred title sits close to the middle of
            // the bar.
            Spacer(modifier = Modifier.width(40.dp))
        }

        // `verticalScroll` comes before `padding`, so the 16dp inset is part of the scrolled
        // content rather than a fixed frame around it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Warning banner
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(WTColor.warning.copy(alpha = 0.08f))
                    .border(1.dp, WTColor.warning.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Lightbulb,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = WTColor.warning,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.suggestions_submit),
                        modifier = Modifier.weight(1f),
                        color = WTColor.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.suggestions_review_hint),
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Start,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Submit card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(WTColor.surface)
                    .border(1.dp, WTColor.border, RoundedCornerShape(12.dp))
                    .padding(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.suggestions_new),
                    color = WTColor.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.suggestions_category),
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Category chips
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // `selected` is recomputed on every recomposition from `category`. A tap only
                    // writes the key, and the chip colours follow on the next recomposition.
                    Categories.forEach { cat ->
                        val selected = category == cat.key
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (selected) WTColor.primary else WTColor.surfaceAlt)
                                .clickable { category = cat.key }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = stringResource(cat.labelRes),
                                color = if (selected) Color.White else WTColor.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = stringResource(R.string.suggestions_subject),
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = WTColor.textPrimary,
                        unfocusedTextColor = WTColor.textPrimary,
                    ),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.suggestions_details),
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp),
                    placeholder = { Text("") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = WTColor.textPrimary,
                        unfocusedTextColor = WTColor.textPrimary,
                    ),
                )

                // This line shows errors from both list loading and sending, because they share
                // one state.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(errorMessage ?: "", color = WTColor.error, fontSize = 12.sp)
                }
                // `sent` is cleared at the start of each send, so the confirmation reflects only
                // the latest attempt.
                if (sent) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.suggestions_sent),
                        color = WTColor.success,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Trimmed lengths are checked. For example, a subject of "  ab " trims to 2
                // characters and keeps the button disabled, while "abc" plus five non-blank-edged
                // detail characters enables it. `!isSending` disables the button while a request
                // is in flight, which blocks double submission.
                val canSend = subject.trim().length >= 3 && details.trim().length >= 5 && !isSending
                // Resolved here during composition because `stringResource` is composable and
                // cannot be called inside the click lambda or coroutine.
                val sendFailed = stringResource(R.string.suggestions_send_failed)
                Button(
                    onClick = {
                        scope.launch {
                            isSending = true
                            errorMessage = null
                            sent = false
                            try {
                                // Sends the trimmed values as they stand when the coroutine
                                // starts. The later resets do not affect this request.
                                apiClient.createSuggestion(subject.trim(), details.trim(), category)
                                // On success the form is cleared and the category goes back to
                                // "general" before the list reload. If that reload then throws,
                                // the catch block shows an error beside the "sent" confirmation,
                                // with the form already emptied.
                                sent = true
                                subject = ""
                                details = ""
                                category = "general"
                                suggestions = apiClient.listMySuggestions()
                            } catch (e: Exception) {
                                // Falls back to the preloaded generic text when the exception
                                // carries no message.
                                errorMessage = e.message ?: sendFailed
                            } finally {
                                // Runs on both success and failure, so the button is re-enabled
                                // once its length checks pass again.
                                isSending = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WTColor.primary,
                        contentColor = Color.White,
                        disabledContainerColor = WTColor.primary.copy(alpha = 0.4f),
                    ),
                ) {
                    Text(stringResource(R.string.suggestions_send), fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Previous suggestions header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Same loader as on entry. Existing items stay visible while it runs.
                IconButton(onClick = { loadSuggestions() }) {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = "Refresh",
                        tint = WTColor.textPrimary,
                    )
                }
                Text(
                    text = stringResource(R.string.suggestions_previous),
                    modifier = Modifier.weight(1f),
                    color = WTColor.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // List
            if (isLoading && suggestions.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            } else if (suggestions.isEmpty()) {
                Text(
                    text = stringResource(R.string.suggestions_none_yet),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    color = WTColor.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Every item is composed eagerly inside the scrolling column, with no lazy list.
                suggestions.forEach { suggestion ->
                    SuggestionCard(suggestion)
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // Extra trailing space so the last card can scroll clear of the bottom edge.
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}

/**
 * Draws one stored suggestion as a bordered card. A status pill and the title share the top row,
 * the content sits below, and an optional admin note follows under a divider.
 */
@Composable
private fun SuggestionCard(suggestion: Suggestion) {
    // Computed on each recomposition of the card. `statusDisplay` is composable because it
    // resolves string resources.
    val (statusText, statusColor) = statusDisplay(suggestion.status)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(statusColor)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    text = statusText,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The weighted spacer takes the free width, which pushes the title to the trailing end
            // of the row opposite the pill.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = suggestion.title,
                color = WTColor.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = suggestion.content,
            color = WTColor.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Start,
        )

        // Copied into a local so the null check smart-casts it to a non-null `String` for the
        // formatted resource below.
        val adminNote = suggestion.adminNote
        // Both null and "" skip the divider and note entirely.
        if (!adminNote.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            HorizontalDivider(color = WTColor.border)
            Spacer(modifier = Modifier.height(6.dp))
            // The note is passed as the format argument of `suggestions_admin_note`, so the
            // resource controls where it appears.
            Text(
                text = stringResource(R.string.suggestions_admin_note, adminNote),
                color = WTColor.textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Start,
            )
        }
    }
}

/**
 * Maps a status string to its localised label and badge colour. Matching is exact and
 * case-sensitive, so "pending" falls to the `else` branch. Any unlisted status is shown as the raw
 * string in the secondary text colour rather than failing.
 */
@Composable
private fun statusDisplay(s: String): Pair<String, Color> = when (s) {
    "PENDING" -> stringResource(R.string.suggestions_status_pending) to WTColor.warning
    "UNDER_REVIEW" -> stringResource(R.string.suggestions_status_under_review) to WTColor.primary
    "PLANNED" -> stringResource(R.string.suggestions_status_planned) to WTColor.accent
    "IMPLEMENTED" -> stringResource(R.string.suggestions_status_implemented) to WTColor.success
    "REJECTED" -> stringResource(R.string.suggestions_status_rejected) to WTColor.error
    "ARCHIVED" -> stringResource(R.string.suggestions_status_archived) to WTColor.textSecondary
    else -> s to WTColor.textSecondary
}
