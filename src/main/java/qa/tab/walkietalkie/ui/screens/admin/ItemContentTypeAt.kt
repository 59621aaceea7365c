package qa.tab.walkietalkie.ui.screens.admin

/**
 * 인덱스의 항목에 contentType 함수를 적용한다.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike ItemKeyAt, the result may be null; bad indices throw.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
