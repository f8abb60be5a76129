/*
 * Saves the given profile id under the settings key "profile.default".
 */
package co.welriro.browser.ui

import co.welriro.browser.data.Stores

suspend fun setDefaultProfile(stores: Stores, pid: String) {
    stores.settings.set("profile.default", pid)
}
