package co.welriro.browser.ui

/** Default content-type provider for lazy-list and grid items: every item gets a `null` content type. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares one null content type, so all are treated alike for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
