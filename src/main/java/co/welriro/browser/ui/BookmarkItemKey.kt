package co.welriro.browser.ui

// Maps a lazy-list index to the key of the item at that index.
internal class BookmarkItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if i is outside items, so items must match the list's count.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
