package qa.tab.walkietalkie.data.call

/** The other person in a call; id 0 until the server names the callee. */
data class CallPeer(val id: Int, val username: String, val avatar: String?)
