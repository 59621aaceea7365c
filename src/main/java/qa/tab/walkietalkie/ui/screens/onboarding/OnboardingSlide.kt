package qa.tab.walkietalkie.ui.screens.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/** Slide descriptor: an icon plus title and subtitle string resources. */
internal data class OnboardingSlide(
    val icon: ImageVector,
    val titleRes: Int,
    val subtitleRes: Int
)
