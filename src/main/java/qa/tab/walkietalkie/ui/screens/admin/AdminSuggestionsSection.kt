/*
 * Shows the admin view of user suggestions: a row of status filter pills, a list of suggestion
 * cards, and a dialog for setting a suggestion's status and admin note. Changing the selected
 * filter restarts an effect that fetches the filtered list through the app's API client. Only the
 * response for the filter that is still selected is written to the shared list, error and loading
 * state. The list rows receive the editing state holder, and while it holds a suggestion the
 * editor dialog is shown. Saving hands the chosen status and note to updateSuggestion, together
 * with the list, editing and error holders. adminSuggestionStatus supplies the label and colour
 * for both the cards and the dialog's status options.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
 * Admin Suggestions tab — lists submissions, optionally filtered by status,
 * and lets the admin change a suggestion's status and admin note.
 */
@Composable
fun AdminSuggestionsSection() {
    val apiClient = WalkieTalkieApp.instance.apiClient
    val scope = rememberCoroutineScope()

    // The list, error and editing values are kept as state objects as well as delegated vars,
    // because the objects themselves are passed to the row content and to updateSuggestion.
    val itemsState = remember { mutableStateOf<List<Suggestion>>(emptyList()) }
    var items by itemsState
    var loading by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // null means the All filter; otherwise it is one of the status strings in filters below. Any
    // change restarts the LaunchedEffect that reloads.
    var selectedStatus by remember { mutableStateOf<String?>(null) }
    val editingState = remember { mutableStateOf<Suggestion?>(null) }
    var editing by editingState

    // Runs in the composition scope, so a running load is not cancelled when the filter changes:
    // a load whose filter is no longer selected leaves the list, error and spinner to the newer one.
    fun load() {
        // Captured before the launch so the checks after the call compare the filter this request
        // was made for with the one selected now. Example: select PENDING, then PLANNED before the
        // first reply arrives; the PENDING reply finds PENDING != PLANNED and is dropped.
        val status = selectedStatus
        scope.launch {
            // Set without the filter check, so a newer load always raises its own spinner flag and
            // clears an older error right away.
            loading = true
            error = null
            try {
                val result = apiClient.adminListSuggestions(status)
                if (status == selectedStatus) items = result
            } catch (e: Exception) {
                // An exception without a message shows the general load failure.
                if (status == selectedStatus) error = e.message ?: WalkieTalkieApp.instance.getString(R.string.admin_load_failed)
            } finally {
                if (status == selectedStatus) loading = false
            }
        }
    }

    // load only launches into the composition scope and returns, so this effect finishes at once.
    // The key makes every change of selectedStatus trigger a fetch, including the first
    // composition with null. Setting the same value again is not a state change under the default
    // equality policy, so tapping the already selected pill does not reload.
    LaunchedEffect(selectedStatus) {
        load()
    }

    // The labels for IMPLEMENTED and ARCHIVED come from the _admin string resources, so they can
    // read differently from the pill on each card, which adminSuggestionStatus labels.
    val filters: List<Pair<String?, String>> = listOf(
        null to stringResource(R.string.suggestions_filter_all),
        "PENDING" to stringResource(R.string.suggestions_status_pending),
        "UNDER_REVIEW" to stringResource(R.string.suggestions_status_under_review),
        "PLANNED" to stringResource(R.string.suggestions_status_planned),
        "IMPLEMENTED" to stringResource(R.string.suggestions_status_implemented_admin),
        "REJECTED" to stringResource(R.string.suggestions_status_rejected),
        "ARCHIVED" to stringResource(R.string.suggestions_status_archived_admin),
    )

    Column(modifier = Modifier.fillMaxSize()) {
        // Filter pills
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            filters.forEach { (value, label) ->
                val selected = value == selectedStatus
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (selected) WTColor.primary else WTColor.surfaceAlt)
                        .clickable { selectedStatus = value }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = label,
                        color = if (selected) Color.White else WTColor.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Shown above whichever of spinner, empty text or list follows, so a failed load with no
        // items shows both this message and the empty text.
        error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(16.dp),
                color = WTColor.error,
                fontSize = 12.sp,
            )
        }

        when {
            // The spinner only replaces an empty list. When the filter changes with items on
            // screen, the old items stay visible until the new response replaces them, and a
            // failed load keeps them.
            loading && items.isEmpty() -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            items.isEmpty() -> {
                Text(
                    text = stringResource(R.string.suggestions_admin_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    color = WTColor.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by suggestion id, so ids must be unique within the list,
                    // since LazyColumn rejects duplicate keys. The row content is built by
                    // SuggestionItemsContent from the whole list and the editing holder, then
                    // invoked with the item scope and index.
                    items(items.size, key = { items[it].id }) { SuggestionItemsContent(items, editingState)(this, it) }
                }
            }
        }
    }

    // Composed after the Column so the dialog overlays the section; it stays up as long as editing
    // is non-null.
    editing?.let { s ->
        AdminSuggestionEditorDialog(
            suggestion = s,
            onDismiss = { editing = null },
            onSave = { newStatus, note ->
                // Only the matching item is replaced in place. If its new status no longer fits the
                // current filter, it stays listed until the next load. The dialog closes only on
                // success; on failure it stays open with the edits kept, and the error shows behind it.
                scope.launch { updateSuggestion(apiClient, s, newStatus, note, itemsState, editingState, errorState) }
            },
        )
    }
}

@Composable
internal fun AdminSuggestionCard(suggestion: Suggestion, onClick: () -> Unit) {
    val (statusLabel, statusColor) = adminSuggestionStatus(suggestion.status)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(WTColor.surface)
            .border(1.dp, WTColor.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(statusColor)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = statusLabel,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = suggestion.title,
                    color = WTColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                suggestion.user?.let {
                    Text(
                        text = "@${it.username}",
                        color = WTColor.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = suggestion.content,
            color = WTColor.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Start,
            maxLines = 3,
        )
    }
}

/**
 * Maps a status string to its display label and pill colour. Any status outside the six known
 * values keeps its raw text and gets textSecondary; for example "DUPLICATE" is shown as DUPLICATE.
 * It is composable only because it reads string resources; the dialog uses just the colour.
 */
@Composable
private fun adminSuggestionStatus(status: String): Pair<String, Color> = when (status) {
    "PENDING" -> stringResource(R.string.suggestions_status_pending) to WTColor.warning
    "UNDER_REVIEW" -> stringResource(R.string.suggestions_status_under_review) to WTColor.primary
    "PLANNED" -> stringResource(R.string.suggestions_status_planned) to WTColor.accent
    "IMPLEMENTED" -> stringResource(R.string.suggestions_status_implemented) to WTColor.success
    "REJECTED" -> stringResource(R.string.suggestions_status_rejected) to WTColor.error
    "ARCHIVED" -> stringResource(R.string.suggestions_status_archived) to WTColor.textSecondary
    else -> status to WTColor.textSecondary
}

/**
 * Edits local copies of the status and note and reports them only through onSave. It never closes
 * itself, which leaves closing to the caller.
 */
@Composable
private fun AdminSuggestionEditorDialog(
    suggestion: Suggestion,
    onDismiss: () -> Unit,
    onSave: (status: String, note: String?) -> Unit,
) {
    // Seeded once when the dialog enters composition, so recompositions keep the admin's edits
    // instead of resetting them from suggestion. A missing admin note starts as an empty field.
    var status by remember { mutableStateOf(suggestion.status) }
    var note by remember { mutableStateOf(suggestion.adminNote ?: "") }

    val statuses = listOf(
        "PENDING" to stringResource(R.string.suggestions_status_pending),
        "UNDER_REVIEW" to stringResource(R.string.suggestions_status_under_review),
        "PLANNED" to stringResource(R.string.suggestions_status_planned),
        "IMPLEMENTED" to stringResource(R.string.suggestions_status_implemented_admin),
        "REJECTED" to stringResource(R.string.suggestions_status_rejected),
        "ARCHIVED" to stringResource(R.string.suggestions_status_archive_action),
    )

    // Tapping outside the dialog or pressing Cancel calls onDismiss. Save sends a blank note such
    // as "  " as null; any other text is sent as typed, without trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(status, note.ifBlank { null }) }) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.suggestions_review_title),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = suggestion.title,
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                // The text area is capped at 420dp and scrolls, so long content does not push the
                // status options and note field out of reach.
                Text(
                    text = suggestion.content,
                    color = WTColor.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.suggestions_status_label),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                // Lay out in 2 columns so 6 options fit neatly.
                statuses.chunked(2).forEach { rowItems ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowItems.forEach { (value, label) ->
                            val selected = status == value
                            // The colour comes from the same mapping as the cards, so each option
                            // matches its card pill. Unselected options use a 12% alpha tint with
                            // coloured text. If the suggestion's current status is none of the
                            // six, no option is selected, and saving without a tap sends that
                            // status back unchanged.
                            val color = adminSuggestionStatus(value).second
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(CircleShape)
                                    .background(if (selected) color else color.copy(alpha = 0.12f))
                                    .clickable { status = value }
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = label,
                                    color = if (selected) Color.White else color,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // With an odd count, the last row holds one option, and this spacer takes
                        // the other half so that option keeps half width instead of stretching
                        // across. With the six options here, every row is full.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(6.dp))
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.suggestions_admin_note_label),
                    fontSize = 12.sp,
                    color = WTColor.textSecondary,
                )
                // Its value is the note that the Save button checks with ifBlank; the 80dp minimum
                // height leaves room for several lines.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp),
                    placeholder = {
                        Text(stringResource(R.string.suggestions_optional))
                    },
                )
            }
        },
    )
}
