package qa.tab.walkietalkie.ui.screens.main

// Default item content type: none.
object ItemsNullLambda2 : Function1<Any?, Nothing?> {
    /**
     * Same null type for every item, so no item type distinctions apply.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
