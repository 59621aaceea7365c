/*
 * Adds an about-the-app row to a profile menu column; tapping it only sets the caller-owned
 * showAbout state to true, leaving any reset to the caller.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import qa.tab.walkietalkie.R

@Composable
internal fun ColumnScope.ProfileAboutItem(showAbout: MutableState<Boolean>) {
  MenuRow(
    Icons.Filled.Info,
    stringResource(R.string.profile_about_app),
    onClick = { showAbout.value = true }
  )
}
