package kr.evberix.app.ui

// Maps a list index to the content type of the item at that index.
class ContactImportContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
