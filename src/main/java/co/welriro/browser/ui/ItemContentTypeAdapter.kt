package co.welriro.browser.ui

/** Maps a lazy-list or grid index to the content type of the item at that index in [items]. */
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the item itself, not its position, decides the type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
