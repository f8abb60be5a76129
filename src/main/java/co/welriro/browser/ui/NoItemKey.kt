/*
 * A key function that ignores its argument and returns null for every item.
 */
package co.welriro.browser.ui

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
