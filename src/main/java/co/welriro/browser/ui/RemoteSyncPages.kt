/*
 * Draws the sync settings page from two sources: status fields read straight off Sync, and
 * remembered local state for the typed inputs, the busy flag, the error message, the fresh join
 * code and the fetched device and tab lists. Every button and switch hands a suspend action to the
 * local run helper. run launches the action in the page's coroutine scope and bumps a refresh
 * counter when it succeeds. The counter, shared with the top-bar actions through refreshState, is
 * a key of the polling effect, so any bump restarts the fetch of devices and remote tabs.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.core.Log
import co.welriro.browser.core.Secrets
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.sync.Sync
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sync settings page: the sync status, joining with a code from the PC (or, for
// the first device of an owner, the server's enrol token), and once enrolled the
// sync switches, every device with its private-profile switch and a remove
// button, and what is open on the other devices (tap to open it here).

@Composable
fun SyncPage(profiles: List<ProfileRow>, onBack: () -> Unit, onOpen: (String, String) -> Unit) {
    // This scope is cancelled when the page leaves composition, so an action still running through
    // run stops with it.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var bootToken by remember { mutableStateOf("") }
    // Pre-filled so the Enrol button can be used without typing an owner; it matches the "Owner
    // (boss)" field label.
    var bootOwner by remember { mutableStateOf("boss") }
    var showBootstrap by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until "Add a device" succeeds. A later failed request leaves the last code on
    // screen, and only a new success replaces it.
    var joinCode by remember { mutableStateOf<String?>(null) }
    var devices by remember { mutableStateOf<List<Sync.Device>>(emptyList()) }
    var remoteTabs by remember { mutableStateOf<List<Sync.DeviceTabs>>(emptyList()) }
    // Kept as a State object, not only delegated, so SyncPageActions can bump the same counter
    // that restarts the poll below.
    val refreshState = remember { mutableStateOf(0) }
    var refresh by refreshState
    // Remembered so one formatter serves every recomposition; the pattern gives month-day and
    // 24-hour time with no year, and Locale.US keeps the digits fixed.
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.US) }
    // Held as a plain MutableState and read through .value inside the action lambdas, so the name
    // is taken at tap time rather than when the button was drawn.
    val deviceName = remember { mutableStateOf("") }

    // Every action runs through here, so only one at a time can be started while the buttons watch
    // busy. A success bumps refresh, which restarts the poll below and reloads devices and tabs at
    // once; a failure does not, so the poll's first good fetch does not clear its message.
    fun run(label: String, block: suspend () -> Unit) {
        scope.launch {
            // The old message is cleared first so a new action never shows the previous action's
            // failure.
            busy = true; error = null
            // refresh++ sits after block() inside the try, so it runs only when the action returns
            // normally.
            try { block(); refresh++ } catch (e: Exception) {
                // e.message can be null, in which case no error line is shown, though the failure
                // is still logged under the label.
                error = e.message; Log.warn("sync", "$label: ${e.message}")
            } finally { busy = false }
        }
    }

    // Runs once each time the page enters composition; a saved "remote.name" secret takes
    // precedence over the default name.
    LaunchedEffect(Unit) {
        deviceName.value = Secrets.get("remote.name")
            ?: Sync.defaultDeviceName()
    }

    // Poll once a minute while the page is open.
    LaunchedEffect(refresh, Sync.enrolled, Sync.enabled) {
        // While not enrolled nothing is fetched. Because Sync.enrolled is a key, a change seen at
        // recomposition restarts the effect, and polling then begins.
        if (!Sync.enrolled) return@LaunchedEffect
        // The loop ends only when the effect is cancelled, either by a key change or by the page
        // leaving composition.
        while (true) {
            // Devices are fetched before tabs, so if devices() throws, neither list changes that
            // round.
            try { devices = Sync.devices(); remoteTabs = Sync.otherDevicesTabs(); error = null }
            catch (e: Exception) { error = e.message }
            // The wait comes after a failure too, so an unreachable server is retried once a
            // minute rather than in a tight loop.
            delay(60_000)
        }
    }

    PageScaffold("Sync", onBack, { SyncPageActions(refreshState) }) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp)) {
            SectionLabel("Status")
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                val status = if (Sync.enrolled)
                    "${Sync.state} · this device is ${Sync.deviceId} (${Sync.owner})"
                else "Not joined yet"
                Text(status, color = WeeBe.text, fontSize = 14.sp)
                if (Sync.enrolled) {
                    // A lastSync of 0 means no sync has happened; any other value is read as epoch
                    // milliseconds.
                    val lastSync = if (Sync.lastSync == 0L) "never"
                        else fmt.format(Date(Sync.lastSync))
                    val streaming = if (Sync.remoteStream) " · a device is streaming" else ""
                    Text("last sync $lastSync · ${Sync.pending} change(s) waiting$streaming",
                        color = WeeBe.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
                error?.let {
                    Text(it, color = WeeBe.urgent, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }

            // The join and enrolment controls are shown only before enrolling, and the settings
            // and device lists only after.
            if (!Sync.enrolled) {
                SectionLabel("Join")
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text("On the PC: ⋯ menu → Sync → Add a device. Type the code it shows.",
                        color = WeeBe.muted, fontSize = 13.sp)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Each keystroke is uppercased, so typing "ab12cd34" stores "AB12CD34".
                        Field(code, { code = it.uppercase() }, "Join code", Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))
                        // Only the check trims. "AB12 CD34" has 9 characters and enables the
                        // button, and the code goes to joinSync exactly as typed, space included.
                        Button("Join", enabled = !busy && code.trim().length >= 8, onClick = {
                            run("join") { joinSync(deviceName.value, code) }
                        })
                    }
                    Text(if (showBootstrap) "First device of an owner (needs the server's enrol token)"
                            else "First device? (needs the enrol token)",
                        color = WeeBe.accent, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 12.dp).clickable { showBootstrap = !showBootstrap }
                            .padding(vertical = 4.dp))
                    if (showBootstrap) {
                        Field(bootToken, { bootToken = it }, "Enrol token",
                            Modifier.fillMaxWidth().padding(top = 6.dp))
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Field(bootOwner, { bootOwner = it }, "Owner (boss)", Modifier.weight(1f))
                            Spacer(Modifier.width(8.dp))
                            // Both fields must hold non-whitespace text; neither value is trimmed
                            // before enrolSync.
                            Button("Enrol", enabled = !busy && bootToken.isNotBlank() && bootOwner.isNotBlank(),
                                onClick = { run("enrol") { enrolSync(deviceName.value, bootToken, bootOwner) } })
                        }
                    }
                }
            } else {
                SectionLabel("This device")
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Sync bookmarks, history, apps, hidden sites, profiles", color = WeeBe.text,
                        fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The checked state comes from Sync.enabled, not local state, so the switch
                    // shows the new position only once that flag changes.
                    Switch(checked = Sync.enabled, colors = SwitchDefaults.colors(
                        checkedTrackColor = WeeBe.accent),
                        onCheckedChange = { on -> run("toggle") { setSyncEnabled(on) } })
                }
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Follow the PC's stream mode (hide private profiles while it is live)",
                        color = WeeBe.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = Sync.followStream, colors = SwitchDefaults.colors(
                        checkedTrackColor = WeeBe.accent),
                        onCheckedChange = { on -> run("follow") { setFollowStream(on) } })
                }
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.Top) {
                    Button("Add a device", false, enabled = !busy,
                        onClick = { run("code") { joinCode = requestJoinCode() } })
                    Spacer(Modifier.width(8.dp))
                    Button("Leave sync", false, enabled = !busy,
                        onClick = { run("leave") { leaveSync() } })
                }
                // The card stays visible until the page is left; the 10-minute validity in its
                // text is not enforced here.
                joinCode?.let { c ->
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp)).background(WeeBe.raised).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Type this on the other device (valid 10 min)", color = WeeBe.muted,
                            fontSize = 12.sp)
                        // Groups of four make the code easier to copy: "ABCD1234" shows as "ABCD
                        // 1234", and a 10-character code shows as "ABCD EFGH IJ".
                        Text(c.chunked(4).joinToString(" "), color = WeeBe.text, fontSize = 30.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }

                SectionLabel("Devices")
                devices.forEach { device ->
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Only a platform of exactly "android" gets the mobile icon; any other
                        // value, including an empty one, gets the desktop icon.
                        FaIcon(if (device.platform == "android") Fa.mobile else Fa.desktop, Modifier.width(26.dp),
                            14.sp, WeeBe.muted)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(device.name + if (device.self) " (this device)" else "", color = WeeBe.text, fontSize = 15.sp)
                            val lane = if (device.privateOk) "gets private profiles" else "public profiles only"
                            Text("${device.id} · seen ${fmt.format(Date(device.lastSeen))} · $lane", color = WeeBe.muted, fontSize = 11.sp)
                        }
                        // The row for this device has no private-profile switch or remove button,
                        // so it can't change or remove its own entry here.
                        if (!device.self) {
                            Switch(checked = device.privateOk, colors = SwitchDefaults.colors(
                                checkedTrackColor = WeeBe.accent),
                                onCheckedChange = { on -> run("privateOk") { setPrivateOk(device, on) } })
                            IconButton(Fa.trash, 36.dp, WeeBe.muted, onClick = { run("remove") { removeDevice(device) } })
                        }
                    }
                }

                // What is open on the other devices. Tap a row to open it here.
                SectionLabel("Tabs on my other devices")
                // This message also shows before the first fetch finishes, and whenever not
                // enrolled tabs have never loaded.
                if (remoteTabs.isEmpty()) {
                    Text("Nothing reported yet.", color = WeeBe.muted, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp))
                }
                remoteTabs.forEach { device ->
                    Text("${device.name} · ${fmt.format(Date(device.updated))}",
                        color = WeeBe.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    device.tabs.forEach { tab ->
                        val profile = profiles.firstOrNull { it.id == tab.profileId }
                        // A blank title falls back to the URL's host, so every row has a visible
                        // label.
                        LinkRow(Fa.globe, tab.title.ifBlank { hostOf(tab.url) },
                            "${profile?.name ?: tab.profileId} · ${hostOf(tab.url)}",
                            onClick = { onOpen(tab.url, tab.profileId) })
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}
