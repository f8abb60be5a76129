package co.welriro.browser.remote

/** A PC we've paired with. */
data class PairedPc(val deviceId: String, var name: String, val key: String, val paired: Long)
