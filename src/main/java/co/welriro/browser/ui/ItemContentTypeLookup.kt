package co.welriro.browser.ui

/**
 * Resolves an index to the content type of items[index]; an index outside items throws.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
