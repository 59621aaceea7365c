/*
 * Renders the account registration form and sends its values to AuthViewModel.register. Each input
 * lives in a remembered state holder, while busy and error state are collected from the view
 * model's flows. An invite code can come in as a prefilled token, which is previewed once when the
 * screen first composes, or be typed and checked with the Verify button. Once a preview is held,
 * the invite entry row is replaced by a confirmation card, and only then is the invite code
 * included in the registration call.
 */
package qa.tab.walkietalkie.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import qa.tab.walkietalkie.data.models.InvitePreview
import qa.tab.walkietalkie.ui.components.WTButton
import qa.tab.walkietalkie.ui.components.WTTextField
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/**
 * onBack is called only by the round back button in the header. prefilledInviteToken seeds the
 * invite field and starts the one-time preview lookup.
 */
@Composable
fun RegisterScreen(
    authVM: AuthViewModel,
    onBack: () -> Unit,
    prefilledInviteToken: String? = null,
) {
    // These holders use remember, so they survive recomposition but are reset if the composable
    // leaves composition or the configuration changes.
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A null token becomes an empty field, so the Verify button starts disabled and dimmed.
    val inviteCode = remember { mutableStateOf(prefilledInviteToken.orEmpty()) }
    // A non-null preview switches the invite section to the confirmation card and decides whether
    // the invite code is sent on registration.
    val invitePreview = remember { mutableStateOf<InvitePreview?>(null) }
    val inviteVerifyError = remember { mutableStateOf<String?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    // Collecting the view model flows as state makes the button spinner and the error line
    // recompose whenever the view model updates them.
    val isBusy by authVM.isBusy.collectAsState()
    val errorMsg by authVM.errorMessage.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val apiClient = WalkieTalkieApp.instance.apiClient
    // The fallback text is resolved here during composition because stringResource is composable
    // and cannot be called inside the coroutine's catch block.
    val invalidCodeText = stringResource(R.string.register_invite_invalid)

    // Load the invite preview for a prefilled invite token
    LaunchedEffect(Unit) {
        // With no token, the effect returns before touching the loading flag, so the Verify button
        // stays idle.
        if (prefilledInviteToken.isNullOrEmpty()) return@LaunchedEffect
        previewLoading.value = true
        try {
            val preview = apiClient.previewInvite(prefilledInviteToken)
            // Shown only while the field still holds that token, which registration then sends; a
            // code edited meanwhile is verified on its own.
            if (inviteCode.value == prefilledInviteToken) invitePreview.value = preview
        } catch (e: Exception) {
            // A failure with no exception message falls back to the localized invalid-code text,
            // which is shown under the entry row.
            inviteVerifyError.value = e.message ?: invalidCodeText
        } finally {
            // Clearing the flag in finally re-enables the Verify button after both success and
            // failure.
            previewLoading.value = false
        }
    }

    // This local function captures the screen's state holders. Its coroutine runs in the
    // composition-bound scope, so it is cancelled when the screen leaves composition.
    fun verifyInvite() {
        coroutineScope.launch {
            // The blank check repeats the click guard inside the coroutine, so a blank code never
            // reaches the lookup.
            if (inviteCode.value.isBlank()) return@launch
            // The loading flag, error, code and preview holders are passed in so the lookup can
            // write its results straight back into this screen's state.
            invitePreviewLookup(apiClient, invalidCodeText, previewLoading, inviteVerifyError, inviteCode, invitePreview)
        }
    }

    // Vertical scrolling keeps every field reachable when the form is taller than the available
    // space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WTColor.background)
            .verticalScroll(rememberScrollState())
    ) {
        // clip comes before background so the gradient follows the rounded bottom corners.
        // Reversing the order would paint square corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(Brush.linearGradient(listOf(WTColor.primary, WTColor.primaryDark)))
                .padding(start = 24.dp, top = 64.dp, end = 24.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.18f))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                // The contentDescription is null, so screen readers give the back button no spoken
                // label.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Color.White
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.register_title),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.register_subtitle),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
        }

        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            val preview = invitePreview.value
            // Once a preview exists, the editable field is no longer shown, so the code sent on
            // registration is the one that was previewed.
            if (preview != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(WTColor.accent.copy(alpha = 0.12f))
                        .border(1.dp, WTColor.accent, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.register_invite_active),
                            color = WTColor.accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Filled.Link, null, tint = WTColor.accent, modifier = Modifier.size(20.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.register_will_join_channel, preview.channel.name),
                        color = WTColor.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(R.string.register_invite_from, preview.createdBy),
                        color = WTColor.textSecondary,
                        fontSize = 11.sp
                    )
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        stringResource(R.string.register_have_invite),
                        color = WTColor.textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(
                                    if (inviteCode.value.isBlank()) WTColor.accent.copy(alpha = 0.4f)
                                    else WTColor.accent
                                )
                                .clickable(enabled = inviteCode.value.isNotBlank() && !previewLoading.value) {
                                    verifyInvite()
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            // While the lookup runs, the label changes to an ellipsis.
                            val verifyLabel = if (previewLoading.value) stringResource(R.string.dots_ellipsis) else stringResource(R.string.register_verify)
                            Text(
                                verifyLabel,
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        OutlinedTextField(
                            value = inviteCode.value,
                            onValueChange = { inviteCode.value = it },
                            placeholder = { Text(stringResource(R.string.register_paste_invite), color = WTColor.textSecondary) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = WTColor.textPrimary,
                                unfocusedTextColor = WTColor.textPrimary
                            )
                        )
                    }
                    // The verify error is rendered only in this entry branch, so it is hidden once
                    // a preview is shown.
                    inviteVerifyError.value?.let { err ->
                        Text(err, color = WTColor.error, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            WTTextField(
                label = stringResource(R.string.register_username),
                value = username.value,
                onValueChange = { username.value = it },
                placeholder = "ahmed",
                leadingIcon = Icons.Filled.Person
            )
            Spacer(Modifier.height(16.dp))
            WTTextField(
                label = stringResource(R.string.register_email),
                value = email.value,
                onValueChange = { email.value = it },
                placeholder = "name@mail.example",
                leadingIcon = Icons.Filled.Email,
                keyboardType = KeyboardType.Email
            )
            Spacer(Modifier.height(16.dp))
            WTTextField(
                label = stringResource(R.string.register_phone_optional),
                value = phone.value,
                onValueChange = { phone.value = it },
                placeholder = "+974 0000 0000",
                leadingIcon = Icons.Filled.Phone,
                keyboardType = KeyboardType.Phone
            )
            Spacer(Modifier.height(16.dp))
            WTTextField(
                label = stringResource(R.string.register_password),
                value = password.value,
                onValueChange = { password.value = it },
                placeholder = "••••••••",
                leadingIcon = Icons.Filled.Lock,
                isSecure = true
            )
            // This is the view model's error message, separate from the invite verify error. It is
            // shown only when non-null.
            errorMsg?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = WTColor.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(20.dp))
            WTButton(
                stringResource(R.string.register_button),
                {
                    // Username, email and phone are trimmed, but the password is sent exactly as
                    // typed. A phone of "  " trims to "" and becomes null. A typed code with no
                    // preview is sent as null, so an unverified code is dropped.
                    authVM.register(
                        username.value.trim(),
                        email.value.trim(),
                        password.value,
                        phone.value.trim().ifEmpty { null },
                        if (invitePreview.value != null) inviteCode.value.trim() else null
                    )
                },
                isLoading = isBusy
            )
        }
    }
}
