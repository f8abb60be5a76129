package co.welriro.browser.remote

/** A paired helper: its viewer id, display [name], key and unattended flag. */
data class Helper(val viewerId: String, var name: String, val key: String, var unattended: Boolean, val paired: Long)
