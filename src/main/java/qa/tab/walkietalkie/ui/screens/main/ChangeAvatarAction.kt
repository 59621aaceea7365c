package qa.tab.walkietalkie.ui.screens.main

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/**
 * Adapts pickAndUploadAvatar to a no-argument callback by holding its five arguments until
 * invoked.
 */
class ChangeAvatarAction(
  private val activity: MainActivity,
  private val scope: CoroutineScope,
  private val model: AuthViewModel,
  private val uploadingAvatar: MutableState<Boolean>,
  private val context: Context
) : () -> Unit {
  override fun invoke() = pickAndUploadAvatar(activity, scope, model, uploadingAvatar, context)
}
