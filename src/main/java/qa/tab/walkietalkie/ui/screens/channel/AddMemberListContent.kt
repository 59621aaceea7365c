/*
 * Bundles everything the add-member list needs and replays it into buildAddMemberList each time
 * the list content is built. The MutableState holders are passed by reference, so the built list
 * and the caller share the same search text, error, in-progress id and selected user.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.User

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed directly wherever lazy list
 * content is expected.
 */
internal class AddMemberListContent(
    private val showAddButton: Boolean,
    private val users: List<User>,
    private val searchState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val addingIdState: MutableState<Int?>,
    private val channelId: Int,
    private val limit: Int,
    private val emptyText: String,
    private val onSelect: (User) -> Unit,
    private val selectedState: MutableState<User?>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val userId: Int,
    private val onAdded: () -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Arguments are forwarded positionally, so their order must match buildAddMemberList's
     * parameters, with listScope last.
     */
    override fun invoke(
        listScope: LazyListScope
    ) = buildAddMemberList(
        showAddButton,
        users,
        searchState,
        errorState,
        addingIdState,
        channelId,
        limit,
        emptyText,
        onSelect,
        selectedState,
        scope,
        api,
        userId,
        onAdded,
        listScope
    )
}
