/*
 * Builds the sign-in page: a gradient header, then a form whose text stays local while the busy
 * flag and error come from AuthViewModel. The login field starts with the last saved email and the
 * greeting names the last user; both are read once from shared preferences. The button passes the
 * trimmed login, the password and the current activity to the view model. A Google button appears
 * only when SocialAuth reports it is set up, and the two links leave through the navigation
 * callbacks.
 */
package qa.tab.walkietalkie.ui.screens.auth

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.auth.SocialAuth
import qa.tab.walkietalkie.ui.components.WTButton
import qa.tab.walkietalkie.ui.components.WTTextField
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/** Sign-in: email or username and password, with a welcome back to the last user, and Google when set up. */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
) {
    val context = LocalContext.current
    // LocalActivity may be null. login receives it as is, while the Google button ignores taps
    // without one.
    val activity = LocalActivity.current
    // AuthViewModel.login saves the last account that signed in here.
    val lastLogin = remember { context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE) }
    // Read once per entry into composition, so a name saved by a later sign-in changes the
    // greeting only when the screen is composed again.
    val lastUsername = remember { lastLogin.getString("last_username", null) }
    // Only the starting text comes from preferences, and it is empty when no email was saved.
    // After that the field is local state and edits are not written back.
    var login by remember { mutableStateOf(lastLogin.getString("last_email", null).orEmpty()) }
    var password by remember { mutableStateOf("") }
    val isBusy by authViewModel.isBusy.collectAsState()
    val errorMessage by authViewModel.errorMessage.collectAsState()

    // The whole page scrolls, so the form stays reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().background(WTColor.background).verticalScroll(rememberScrollState()),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(Brush.linearGradient(listOf(WTColor.primary, WTColor.primaryDark)))
                .padding(start = 24.dp, top = 64.dp, end = 24.dp, bottom = 32.dp),
        ) {
            Text(stringResource(R.string.app_name), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.login_tagline), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }

        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            // Falls back to a greeting without a name when no username was saved.
            Text(
                if (lastUsername != null) stringResource(R.string.login_welcome_back_named, lastUsername) else stringResource(R.string.login_welcome_back),
                color = WTColor.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.login_subtitle), color = WTColor.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
            // The email keyboard is only a hint; a username works too, and the value is trimmed on
            // submit.
            WTTextField(
                label = stringResource(R.string.login_email_or_username),
                value = login,
                onValueChange = { login = it },
                placeholder = "name@mail.example",
                leadingIcon = Icons.Filled.Person,
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(16.dp))
            // isSecure masks the text and chooses the password keyboard, so no keyboardType is
            // passed.
            WTTextField(
                label = stringResource(R.string.login_password),
                value = password,
                onValueChange = { password = it },
                placeholder = "••••••••",
                leadingIcon = Icons.Filled.Lock,
                isSecure = true,
            )
            TextButton(onClick = onNavigateToForgotPassword, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.forgot_password_title), color = WTColor.primary, fontSize = 13.sp)
            }
            // The error and its spacer appear together, so the form shifts down only while a
            // message exists.
            errorMessage?.let {
                Text(it, color = WTColor.error, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
            }
            // Enabled needs a non-blank login and a non-empty password. The password is not
            // trimmed, so spaces alone count. WTButton also blocks taps while isBusy, so a second
            // request cannot start.
            WTButton(
                stringResource(R.string.login_button),
                { authViewModel.login(login.trim(), password, activity) },
                enabled = login.isNotBlank() && password.isNotEmpty(),
                isLoading = isBusy,
            )
            // When false, the separator and the Google button are left out entirely.
            if (SocialAuth.isGoogleConfigured()) {
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.or_separator), color = WTColor.textSecondary, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(16.dp))
                // Disabled while busy, like the main button.
                OutlinedButton(
                    onClick = { activity?.let { authViewModel.loginWithGoogle(it) } },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Google", color = WTColor.textPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(24.dp))
            // The row is centred, so the prompt and its link stay together in the middle.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.login_no_account), color = WTColor.textSecondary, fontSize = 13.sp)
                TextButton(onClick = onNavigateToRegister) {
                    Text(stringResource(R.string.login_create_account), color = WTColor.primary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
