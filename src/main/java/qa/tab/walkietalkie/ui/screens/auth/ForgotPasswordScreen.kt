/*
 * Shows a password reset screen in which one Compose function holds all form state, and the `step`
 * value decides which form is drawn. A tap in the EMAIL form asks the API for a code and always
 * moves to RESET, whatever the result. A tap in the RESET form first checks the passwords on the
 * device, then calls resetPassword and moves to DONE only if that call does not throw. The
 * identifier typed in the first step is kept in state so the reset call can send it again. Both
 * forms share `loading` and `errorMessage`, which drive the button spinner and the red error line.
 */
package qa.tab.walkietalkie.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.api.ApiError
import qa.tab.walkietalkie.ui.components.WTButton
import qa.tab.walkietalkie.ui.components.WTTextField
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Ekran resetowania hasła.
 *
 * Dwukrokowy flow:
 * 1. `EMAIL` → user podaje e-mail/handle, app prosi backend o wysłanie kodu.
 * 2. `RESET` → user wpisuje kod + nowe hasło × 2, app wywołuje reset hasła.
 *
 * Po sukcesie — ekran potwierdzenia z przyciskiem powrotu do logowania.
 *
 * `onDismiss` zamyka ekran (przycisk wstecz i przycisk po sukcesie).
 */
@Composable
fun ForgotPasswordScreen(onDismiss: () -> Unit) {
    // Starts at EMAIL. It only moves forward, EMAIL to RESET to DONE. No code on this screen sets
    // it back, so leaving the flow is done only through onDismiss.
    var step by remember { mutableStateOf(ForgotStep.EMAIL) }
    // Read again in the RESET step as the account identifier. It is trimmed each time it is sent,
    // but it is kept in state as typed.
    var emailOrHandle by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Null means no error line is shown. The EMAIL click clears it before the request and swallows
    // any failure, so the RESET form always opens with no error.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Coroutines started here are tied to this composition, so a request still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val apiClient = WalkieTalkieApp.instance.apiClient
    // Resolved here because stringResource can only be called in a composable context, not inside
    // the onClick lambdas that use these texts.
    val mismatchText = stringResource(R.string.forgot_password_mismatch)
    val tooShortText = stringResource(R.string.forgot_password_too_short)

    Column(Modifier.fillMaxSize().background(WTColor.background).verticalScroll(rememberScrollState())) {
        // Header — tytuł + back button.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(Brush.linearGradient(listOf(WTColor.primary, WTColor.primaryDark)))
                .padding(start = 24.dp, top = 64.dp, end = 24.dp, bottom = 32.dp),
        ) {
            // The back circle calls onDismiss in every step, even while a request is still
            // loading.
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.18f))
                .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.forgot_password_title),
                color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                when (step) {
                    ForgotStep.EMAIL -> stringResource(R.string.forgot_password_email_prompt)
                    ForgotStep.RESET -> stringResource(R.string.forgot_password_code_sent)
                    ForgotStep.DONE  -> stringResource(R.string.forgot_password_done)
                },
                color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            // Each branch reads the same shared state, so text typed before a step change is kept
            // and sent later.
            when (step) {
                ForgotStep.EMAIL -> {
                    WTTextField(
                        label = stringResource(R.string.login_email_or_username),
                        value = emailOrHandle,
                        onValueChange = { emailOrHandle = it },
                        placeholder = "name@mail.example",
                        leadingIcon = Icons.Filled.Email,
                        keyboardType = KeyboardType.Email,
                    )
                    // The `?: ""` is needed because a delegated `var` cannot be smart-cast to
                    // non-null after the null check.
                    if (errorMessage != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(errorMessage ?: "", color = WTColor.error, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(20.dp))
                    // Enabled only when the trimmed input is not empty, so input made only of
                    // spaces keeps the button disabled.
                    WTButton(
                        stringResource(R.string.forgot_password_send_code),
                        enabled = emailOrHandle.trim().isNotEmpty(),
                        isLoading = loading,
                        onClick = {
                            scope.launch {
                                // Set before the suspend call so the button shows its loading
                                // state for the whole request.
                                loading = true
                                errorMessage = null
                                // Wynik jest ignorowany — zawsze przechodzimy do kroku resetu.
                                runCatching {
                                    // runCatching traps any exception from the call, so neither a
                                    // network error nor a server rejection stops the step change
                                    // below.
                                    apiClient.forgotPassword(emailOrHandle.trim())
                                }
                                loading = false
                                // Reached after every request, whether it succeeded or failed,
                                // because the result of runCatching is never checked.
                                step = ForgotStep.RESET
                            }
                        },
                    )
                }

                ForgotStep.RESET -> {
                    WTTextField(
                        label = stringResource(R.string.forgot_password_code),
                        value = token,
                        onValueChange = { token = it },
                        placeholder = "123456",
                        leadingIcon = Icons.Filled.Pin,
                        keyboardType = KeyboardType.Number,
                    )
                    Spacer(Modifier.height(16.dp))
                    WTTextField(
                        label = stringResource(R.string.forgot_password_new_password),
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        placeholder = "••••••••",
                        leadingIcon = Icons.Filled.Lock,
                        isSecure = true,
                    )
                    Spacer(Modifier.height(16.dp))
                    WTTextField(
                        label = stringResource(R.string.forgot_password_confirm_password),
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        placeholder = "••••••••",
                        leadingIcon = Icons.Filled.Lock,
                        isSecure = true,
                    )
                    if (errorMessage != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(errorMessage ?: "", color = WTColor.error, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(20.dp))
                    // Only the code is trimmed here. Passwords made only of spaces still enable
                    // the button and are checked for length below.
                    val canReset = token.trim().isNotEmpty() && newPassword.isNotEmpty() && confirmPassword.isNotEmpty()
                    WTButton(
                        stringResource(R.string.forgot_password_reset),
                        enabled = canReset,
                        isLoading = loading,
                        onClick = {
                            errorMessage = null
                            // Lokalna walidacja przed wysłaniem do backendu.
                            if (newPassword.length < 6) {
                                // Checks run in order, length first and then match, before any
                                // coroutine starts. For example, new "abc12" (5 characters) with
                                // confirm "xyz" reports too short, not mismatch.
                                errorMessage = tooShortText
                                // Returns from the onClick lambda only, so no request is sent.
                                return@WTButton
                            }
                            if (newPassword != confirmPassword) {
                                errorMessage = mismatchText
                                return@WTButton
                            }
                            scope.launch {
                                loading = true
                                try {
                                    // Sends the identifier from step one, the trimmed code, and
                                    // the new password exactly as typed.
                                    apiClient.resetPassword(emailOrHandle.trim(), token.trim(), newPassword)
                                    // Reached only if resetPassword returns without throwing.
                                    step = ForgotStep.DONE
                                } catch (e: ApiError) {
                                    // The message is shown as given. If it is null, errorMessage
                                    // stays null and no error line appears.
                                    errorMessage = e.message
                                } catch (e: Exception) {
                                    // Any other exception is handled the same way, so a failure
                                    // keeps the user in RESET with the fields still filled.
                                    errorMessage = e.message
                                } finally {
                                    // Runs on success and on failure, so the button never stays in
                                    // its loading state after the call ends.
                                    loading = false
                                }
                            }
                        },
                    )
                }

                // No inputs are shown in this step. Both this branch's button and the header back
                // circle end the flow through onDismiss.
                ForgotStep.DONE -> {
                    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.CheckCircle, contentDescription = null,
                            tint = WTColor.success, modifier = Modifier.size(96.dp),
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.forgot_password_done),
                            color = WTColor.textPrimary, fontSize = 20.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(24.dp))
                        // onDismiss is passed directly as the click handler, so leaving the screen
                        // from here and from the back circle work the same way.
                        WTButton(
                            stringResource(R.string.forgot_password_go_login),
                            onClick = onDismiss,
                        )
                    }
                }
            }
        }
    }
}
