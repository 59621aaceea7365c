/*
 * Holds serialized channel counts: a total, plus public and private counts.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the keys to the words public and private.
 */
@Serializable
data class AnalyticsChannels(
    val total: Int,
    @SerialName("public")
    val `public`: Int,
    @SerialName("private")
    val `private`: Int
)
