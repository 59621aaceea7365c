/*
 * Lays out the create-invite button's row from the shared creating flag: while a request runs, a
 * small white spinner and gap come first, followed in every state by the add icon and the bold
 * label.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import qa.tab.walkietalkie.R

/** Inner content of the create-invite button: optional spinner, add icon, and create-link label. */
@Composable
internal fun RowScope.CreateInviteButtonContent(isCreating: MutableState<Boolean>) {
    // Reading the state's value here makes this composable recompose whenever the flag changes.
    if (isCreating.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // This gap exists only alongside the spinner, so the icon sits at the start of the row
        // when idle.
        Spacer(Modifier.width(8.dp))
    }
    // The icon has no content description because the text label beside it already names the
    // action.
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = stringResource(R.string.invite_create_link), fontWeight = FontWeight.Bold)
}
