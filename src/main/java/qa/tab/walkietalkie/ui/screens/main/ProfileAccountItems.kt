/*
 * Adds two profile menu rows, edit profile then change password, each raising its own caller-owned
 * flag when tapped.
 */
package qa.tab.walkietalkie.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import qa.tab.walkietalkie.R

@Composable
internal fun ColumnScope.ProfileAccountItems(
  showEditProfile: MutableState<Boolean>,
  showChangePassword: MutableState<Boolean>
) {
  // Only sets the flag; the two flags are independent, so raising one never clears the other.
  MenuRow(
    Icons.Filled.Person,
    stringResource(R.string.profile_edit_profile),
    onClick = { showEditProfile.value = true }
  )
  MenuRow(
    Icons.Filled.Lock,
    stringResource(R.string.profile_change_password),
    onClick = { showChangePassword.value = true }
  )
}
