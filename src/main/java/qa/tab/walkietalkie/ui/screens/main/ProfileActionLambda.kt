package qa.tab.walkietalkie.ui.screens.main

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import qa.tab.walkietalkie.MainActivity
import qa.tab.walkietalkie.ui.viewmodels.AuthViewModel

/**
 * Adapts handleProfileAction to a no-argument callback by holding its five arguments until
 * invoked.
 */
class ProfileActionLambda(
  private val activity: MainActivity,
  private val scope: CoroutineScope,
  private val model: AuthViewModel,
  private val state: MutableState<*>,
  private val context: Context
) : () -> Unit {
  override fun invoke() = handleProfileAction(activity, scope, model, state, context)
}
