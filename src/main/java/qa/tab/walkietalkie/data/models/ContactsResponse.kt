/*
 * Serializable wrapper that carries a list of User objects under the contacts property.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ContactsResponse(val contacts: List<User>)
