package qa.tab.walkietalkie.ui.screens.admin

/**
 * 인덱스의 항목에 key 함수를 적용한다.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
