/*
 * Holds one user record decoded through kotlinx.serialization, where only id, username, role and
 * createdAt must be present.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from the input, and count is read from the "_count"
 * key.
 */
@Serializable
data class AdminUser(
    val id: Int,
    val username: String,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val role: String,
    val status: String? = null,
    val language: String? = null,
    val lastLoginAt: String? = null,
    val createdAt: String,
    val banned: Boolean? = null,
    val bannedAt: String? = null,
    val banReason: String? = null,
    @SerialName("_count") val count: AdminUserCount? = null
)
