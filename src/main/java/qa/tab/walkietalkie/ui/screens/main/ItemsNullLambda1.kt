package qa.tab.walkietalkie.ui.screens.main

// Default item content type: none.
object ItemsNullLambda1 : Function1<Any?, Nothing?> {
    /**
     * Gives every item the same null type, so items are not told apart.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
