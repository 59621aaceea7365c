package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * A user as the server sends it for the signed-in account, contacts and channel members.
 */
@Serializable
data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val role: String,
    val status: String? = null,
) {
    /** The letters an avatar without a picture shows: [initialsOf] the username. */
    val initials: String get() = initialsOf(username)
}

/**
 * Up to two letters for an avatar without a picture: the first letters of the first two words of [name], or its
 * first two letters when it is one word.
 */
fun initialsOf(name: String): String {
    val words = name.trim().split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
    return when {
        words.size >= 2 -> "${words[0].first()}${words[1].first()}"
        words.size == 1 -> words[0].take(2)
        else -> "?"
    }.uppercase()
}
