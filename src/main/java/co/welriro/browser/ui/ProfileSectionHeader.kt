/*
 * Shows a section label with the profile's name, or "Everyone" when the profile is null.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.welriro.browser.data.ProfileRow

@Composable
fun LazyItemScope.ProfileSectionHeader(
    profile: ProfileRow?,
) {
    val label = (profile?.name) ?: "Everyone"
    SectionLabel(label)
}
