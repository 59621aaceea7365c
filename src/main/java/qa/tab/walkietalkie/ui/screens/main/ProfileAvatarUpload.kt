/*
 * Converts a picked image Uri into JPEG bytes off the main thread, uploads them, stores the
 * returned user in the view model, and keeps a busy flag raised for the whole attempt.
 */
package qa.tab.walkietalkie.ui.screens.main

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

internal suspend fun uploadProfileAvatar(
  authVM: AuthViewModel,
  uploadingAvatar: MutableState<Boolean>,
  context: Context,
  uri: Uri
) {
  uploadingAvatar.value = true
  try {
    val bytes = withContext(Dispatchers.IO) { loadAvatarJpeg(context, uri) }
    // A null result from loadAvatarJpeg skips the upload without any toast.
    if (bytes != null) {
      val user = WalkieTalkieApp.instance.apiClient.uploadAvatar(bytes)
      authVM.updateUser(user)
    }
  } catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is not reported as an upload failure.
    throw e
  } catch (e: Exception) {
    Toast.makeText(context, context.getString(R.string.error_upload_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_SHORT).show()
  } finally {
    uploadingAvatar.value = false
  }
}
