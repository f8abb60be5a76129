package co.welriro.browser.ui

/** Maps a lazy-list or grid index to the key of the item at that index in [items]. */
class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, and keys should be unique per item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
