/*
 * Builds the signed-in user's profile screen from the user state in AuthViewModel. It shows the
 * avatar, the account details, language chips, the biometric lock switch and a sign-out entry,
 * plus the dialogs that these open. Each dialog is driven by a boolean state held in
 * ProfileScreen; the dialog is drawn while its flag is true and closes by setting the flag back to
 * false. Editing the profile and changing the password call the app's API client from a coroutine.
 * Every edit first sets a saving flag, which disables the Save button until the call returns or
 * fails. The avatar path picks an image through MainActivity, then shrinks and re-encodes it with
 * loadAvatarJpeg before upload.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.AppConfig
import qa.tab.walkietalkie.data.LocalAppLocale
import qa.tab.walkietalkie.security.BiometricLock
import qa.tab.walkietalkie.ui.components.AvatarView
import qa.tab.walkietalkie.ui.theme.WTColor
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/** The signed-in user's profile: picture, details, account dialogs, language, app lock, support and sign-out. */
@Composable
fun ProfileScreen(
    authVM: AuthViewModel,
    onOpenSuggestions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A safe cast, so any other host activity gives null, and tapping the change-photo button then
    // does nothing.
    val activity = LocalActivity.current as? MainActivity
    // Coroutines launched from this scope are cancelled when ProfileScreen leaves composition.
    val scope = rememberCoroutineScope()
    val user by authVM.user.collectAsState()
    // These flags are kept as MutableState holders rather than delegated vars, because they are
    // handed to other functions that need the holder itself and not a one-time read of its value.
    val uploadingAvatar = remember { mutableStateOf(false) }
    val showEditProfile = remember { mutableStateOf(false) }
    val showChangePassword = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    val locale = LocalAppLocale.current
    val lockEnabled by BiometricLock.isEnabled.collectAsState()
    // Checked once, when the screen enters composition; recompositions reuse the remembered
    // answer.
    val lockAvailable = remember { BiometricLock.isAvailable(context) }

    Column(
        modifier = modifier.fillMaxSize().background(WTColor.background).verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        // Header: avatar, change-photo button, name and role, centred in the column.
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // With no user yet, the username is an empty string and the avatar gets no image.
                AvatarView(user?.avatar, user?.username.orEmpty(), 88.dp)
                // While an upload runs, the spinner is drawn over the centre of the 88 dp avatar.
                if (uploadingAvatar.value) CircularProgressIndicator(color = WTColor.primary, modifier = Modifier.size(40.dp))
            }
            TextButton(
                onClick = { activity?.let { ChangeAvatarAction(it, scope, authVM, uploadingAvatar, context)() } },
                enabled = !uploadingAvatar.value,
            ) { Text(stringResource(R.string.profile_change_photo), color = WTColor.primary) }
            Text(user?.username.orEmpty(), color = WTColor.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The raw role and status strings are mapped to localized labels by roleLabel and
            // statusLabel below.
            Text(roleLabel(user?.role), color = WTColor.textSecondary, fontSize = 13.sp)
        }

        Section(stringResource(R.string.profile_section_info)) {
            // Missing fields show as empty values, not as placeholders.
            InfoRow(stringResource(R.string.profile_username), user?.username.orEmpty())
            InfoRow(stringResource(R.string.profile_email), user?.email.orEmpty())
            InfoRow(stringResource(R.string.profile_phone), user?.phone.orEmpty())
            InfoRow(stringResource(R.string.profile_status), statusLabel(user?.status))
        }
        Section(stringResource(R.string.profile_section_account)) {
            // The edit and password flags are passed down so those menu rows can open the dialogs
            // drawn below the column.
            ProfileAccountItems(showEditProfile, showChangePassword)
        }
        Section(stringResource(R.string.profile_section_settings)) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Language, contentDescription = null, tint = WTColor.primary)
                Text(stringResource(R.string.profile_language), color = WTColor.textPrimary, modifier = Modifier.padding(start = 12.dp).weight(1f))
                // Exactly one chip shows as selected, the one whose language code matches
                // locale.language; a code other than "en" or "ar" selects neither.
                FilterChip(selected = locale.language == "en", onClick = { locale.setLanguage("en") }, label = { Text(stringResource(R.string.language_english)) })
                Spacer(Modifier.size(8.dp))
                FilterChip(selected = locale.language == "ar", onClick = { locale.setLanguage("ar") }, label = { Text(stringResource(R.string.language_arabic)) })
            }
            ProfileSupportItems(context, onOpenSuggestions)
            ProfileAboutItem(showAbout)
        }
        Section(stringResource(R.string.profile_section_security)) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = WTColor.primary)
                Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(
                        stringResource(if (lockAvailable) R.string.biometric_lock_enable else R.string.biometric_lock_unavailable),
                        color = WTColor.textPrimary,
                    )
                    Text(
                        stringResource(if (lockAvailable) R.string.biometric_lock_enabled_subtitle else R.string.biometric_lock_unavailable_subtitle),
                        color = WTColor.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // When biometrics are unavailable, the switch is disabled but still shows the
                // stored enabled value.
                Switch(checked = lockEnabled, onCheckedChange = { BiometricLock.setEnabled(it) }, enabled = lockAvailable)
            }
        }
        Spacer(Modifier.height(16.dp))
        // Tapping only raises the confirmation; the actual sign-out happens in the dialog below.
        MenuRow(Icons.AutoMirrored.Filled.Logout, stringResource(R.string.profile_logout), onClick = { confirmLogout = true })
    }

    // The dialogs are drawn after the scrolling column, so they are not part of its scroll
    // content.
    if (showEditProfile.value) EditProfileDialog(authVM) { showEditProfile.value = false }
    if (showChangePassword.value) ChangePasswordDialog { showChangePassword.value = false }
    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = { showAbout.value = false },
            title = { Text(stringResource(R.string.about_app_name)) },
            text = {
                Column {
                    Text(stringResource(R.string.about_description))
                    // about_version is a format string; AppConfig.appVersion fills its argument.
                    Text(stringResource(R.string.about_version, AppConfig.appVersion), color = WTColor.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text(stringResource(R.string.close)) } },
        )
    }
    // Cancel, dismissing the dialog, and confirming all clear confirmLogout; only the confirm
    // button also calls authVM.logout().
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.profile_logout)) },
            text = { Text(stringResource(R.string.profile_logout_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; authVM.logout() }) {
                    Text(stringResource(R.string.profile_logout_action), color = WTColor.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Exact, case-sensitive match: for example, "ADMIN" gives role_admin, while "admin", any unknown
 * value or null gives role_user.
 */
@Composable
private fun roleLabel(role: String?): String = stringResource(
    when (role) {
        "ADMIN" -> R.string.role_admin
        "MODERATOR" -> R.string.role_moderator
        "GUEST" -> R.string.role_guest
        else -> R.string.role_user
    },
)

/**
 * Only "online" and "busy" get their own labels; null, or a value such as "away", shows as
 * offline.
 */
@Composable
private fun statusLabel(status: String?): String = stringResource(
    when (status) {
        "online" -> R.string.status_online
        "busy" -> R.string.status_busy
        else -> R.string.status_offline
    },
)

/**
 * Each section starts with a 16 dp gap and a small title, then its content in a rounded surface
 * with 12 dp side padding.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(title, color = WTColor.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    Column(
        modifier = Modifier.fillMaxWidth().background(WTColor.surfaceAlt, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
        content = content,
    )
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the label to the start and the value to the end of the row.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = WTColor.textSecondary, fontSize = 14.sp)
        Text(value, color = WTColor.textPrimary, fontSize = 14.sp)
    }
}

/** One tappable row of the profile's menus. */
@Composable
internal fun MenuRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the vertical padding is part of the tap
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = WTColor.primary)
        Text(title, color = WTColor.textPrimary, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
    }
}

/** The change-photo action: picks an image and uploads it as the avatar; [uploadingAvatar] is the uploading flag. */
internal fun pickAndUploadAvatar(activity: MainActivity, scope: CoroutineScope, model: AuthViewModel, uploadingAvatar: MutableState<Boolean>, context: Context) {
    // A null uri, as returned when the picker is closed without a choice, starts nothing.
    // Otherwise the upload runs in the given scope and stops if that scope is cancelled.
    activity.launchImagePicker { uri ->
        if (uri != null) scope.launch { uploadProfileAvatar(model, uploadingAvatar, context, uri) }
    }
}

/** The picked image as a JPEG of at most 512 px a side, or null when it can't be read. */
internal fun loadAvatarJpeg(context: Context, uri: Uri): ByteArray? {
    // Returns null both when the resolver gives no stream and when BitmapFactory cannot decode the
    // data; the stream is closed once decoding ends.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // Caps the longer side at 512 px and never enlarges. For example, 2048×1536 gives 512/2048 =
    // 0.25, so the result is 512×384; a 300×200 image gives 512/300 > 1, so the scale stays 1.
    val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height))
    // Sizes are truncated by toInt; for example, 1000×333 at scale 0.512 gives 512×170.
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}

@Composable
private fun EditProfileDialog(authVM: AuthViewModel, onDismiss: () -> Unit) {
    val user by authVM.user.collectAsState()
    val scope = rememberCoroutineScope()
    // The fields are seeded from the user only when the dialog first composes; later changes to
    // the user do not overwrite what has been typed.
    var username by remember { mutableStateOf(user?.username.orEmpty()) }
    var email by remember { mutableStateOf(user?.email.orEmpty()) }
    var phone by remember { mutableStateOf(user?.phone.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_edit_profile)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save stays disabled while username or email is blank; phone may be empty.
                OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.profile_username)) }, singleLine = true)
                OutlinedTextField(email, { email = it }, label = { Text(stringResource(R.string.profile_email)) }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text(stringResource(R.string.profile_phone)) }, singleLine = true)
                error?.let { Text(it, color = WTColor.error, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && username.isNotBlank() && email.isNotBlank(),
                onClick = {
                    saving = true
                    scope.launch {
                        try {
                            // Inputs are trimmed, and an empty phone is sent as null. The profile
                            // the API returns is stored through authVM.updateUser, and the dialog
                            // closes only after that succeeds.
                            authVM.updateUser(WalkieTalkieApp.instance.apiClient.updateProfile(username.trim(), email.trim(), phone.trim().ifEmpty { null }))
                            onDismiss()
                        } catch (e: Exception) {
                            // If the exception has no message, error becomes null and no error
                            // text appears.
                            error = e.message
                        } finally {
                            // saving is reset on both success and failure, so a failed save can be
                            // retried.
                            saving = false
                        }
                    }
                },
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // These are read during composition because stringResource is composable and cannot be called
    // from the onClick lambda.
    val enterCurrent = stringResource(R.string.password_error_enter_current)
    val tooShort = stringResource(R.string.password_error_min_length)
    val mismatch = stringResource(R.string.password_error_mismatch)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.profile_change_password)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(current, { current = it }, label = { Text(stringResource(R.string.password_current)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new, { new = it }, label = { Text(stringResource(R.string.password_new)) }, placeholder = { Text(stringResource(R.string.password_new_placeholder)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirm, { confirm = it }, label = { Text(stringResource(R.string.password_confirm)) }, placeholder = { Text(stringResource(R.string.password_confirm_placeholder)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                error?.let { Text(it, color = WTColor.error, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    // Checked here, before the server is asked.
                    error = when {
                        // The first failing check wins: an empty current password is reported even
                        // if the new one is also too short. The checks run on the raw text with no
                        // trimming, so "     " (five spaces) counts as 5 characters and is still
                        // too short.
                        current.isEmpty() -> enterCurrent
                        new.length < 6 -> tooShort
                        new != confirm -> mismatch
                        else -> null
                    }
                    if (error == null) {
                        saving = true
                        scope.launch {
                            try {
                                // No new password is stored locally here; success only closes the
                                // dialog.
                                WalkieTalkieApp.instance.apiClient.changePassword(current, new)
                                onDismiss()
                            } catch (e: Exception) {
                                // As in the profile dialog, a server error keeps the dialog open
                                // with the typed values intact.
                                error = e.message
                            } finally {
                                saving = false
                            }
                        }
                    }
                },
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
