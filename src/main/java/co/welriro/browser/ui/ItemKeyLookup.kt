package co.welriro.browser.ui

/**
 * Resolves an index to the key of items[index]; an index outside items throws.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
