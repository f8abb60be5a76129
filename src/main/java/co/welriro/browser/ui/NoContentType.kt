package co.welriro.browser.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NoContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
