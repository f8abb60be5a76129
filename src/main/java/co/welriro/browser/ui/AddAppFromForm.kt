/*
 * Saves the add-app form as a new AppRow in the apps store, then empties the name and URL fields
 * and sets adding to false.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import co.welriro.browser.App
import co.welriro.browser.data.AppRow
import java.util.UUID

suspend fun addAppFromForm(
    profileId: String?,
    name: MutableState<String>,
    url: MutableState<String>,
    mineOnly: MutableState<Boolean>,
    rows: State<List<AppRow>>,
    adding: MutableState<Boolean>,
) {
    val s = App.stores.apps
    val id = "app-" + UUID.randomUUID().toString().take(6)
    val appName = name.value.trim()
    val appUrl = toUrl(url.value)
    // With mineOnly off, or with a null profileId, the row is saved with no profile.
    val appProfile = if (mineOnly.value) profileId else null
    // New apps are placed after the existing rows
    val order = rows.value.size
    s.upsert(
        AppRow(
            id = id,
            name = appName,
            target = appUrl,
            profileId = appProfile,
            sort = order,
        ),
    )
    // These resets run only after upsert returns, so if it throws, the form keeps its input.
    name.value = ""
    url.value = ""
    adding.value = false
}
