/*
 * Builds the remote help screen, where this device can let paired helpers in and can also pair
 * with and connect to PCs. RemotePage keeps its screen state in remembered holders and runs two
 * loops for as long as it is shown. A one-second clock drives the pairing countdown and re-reads
 * whether input control is on, and a 15-second loop polls which paired PCs are online. The Pair
 * and Connect actions go through run, which handles the shared busy flag and status line. A
 * pending request opens ConnectPrompt on top of the page.
 */
package co.welriro.browser.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.core.Log
import co.welriro.browser.remote.PairedPc
import co.welriro.browser.remote.RemoteHost
import co.welriro.browser.remote.RemoteInputService
import co.welriro.browser.remote.RemoteService
import co.welriro.browser.remote.RemoteStore
import co.welriro.browser.remote.ViewerLink
import co.welriro.browser.sync.Sync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Remote help: settings for letting paired helpers reach this device, and for
 * pairing with and connecting to PCs.
 */
@Composable
fun RemotePage(onBack: () -> Unit, onNeedNotifications: () -> Unit) {
    // This scope belongs to the composition, so the Sync rename, pairing and connect jobs are
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The holder is kept as well as the delegate because pairWithCode receives the holder itself,
    // while reads and writes through pcs go to the same state; the list is loaded from RemoteStore
    // once and reloaded after a removal.
    val pcsState = remember { mutableStateOf<List<PairedPc>>(RemoteStore.pcs()) }
    var pcs by pcsState
    // Keyed by deviceId; a PC with no entry counts as offline at the row lookup.
    var online by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Kept as a holder for the same reason as pcsState: pairWithCode receives it.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // A null status hides the message line; any non-null text is shown below the pairing field.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // True while a run block is active; it disables both Pair and every Connect button.
    var busy by remember { mutableStateOf(false) }

    // --- Being helped ----------------------------------------------------
    var deviceName by remember { mutableStateOf(RemoteStore.deviceName) }
    // A local copy of RemoteStore.hostEnabled; the switch handler writes both so they stay equal.
    var hostOn by remember { mutableStateOf(RemoteStore.hostEnabled) }
    // A ticking clock for the pairing countdown.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keying remember on helpersVersion re-reads the helper list from RemoteStore only when that
    // version number changes.
    val helpersVersion = RemoteHost.helpersVersion
    val helpers = remember(helpersVersion) { RemoteStore.helpers() }
    // Keyed on the ticking clock, so the accessibility state is re-read about once a second, and
    // returning from system settings updates the row within a second.
    val inputOn = remember(now) { RemoteInputService.enabled }
    val pending = RemoteHost.pending

    // The Unit key starts this loop once; it runs until the page leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Keyed on the list size, so adding or removing a PC restarts the loop and queries presence at
    // once. Each pass reads the current list; with no PCs it skips the call and leaves online as
    // it was. A failed query is only logged and retried 15 seconds later.
    LaunchedEffect(pcs.size) {
        while (true) {
            try {
                if (pcs.isNotEmpty()) {
                    online = ViewerLink.presence(pcs.map { it.deviceId })
                }
            } catch (e: Exception) {
                Log.warn("remote", "presence: ${e.message}")
            }
            delay(15_000)
        }
    }

    // Shown on top of the page whenever RemoteHost has a pending request, whatever section is
    // visible.
    if (pending != null) ConnectPrompt(pending)

    PageScaffold(title = "Remote help", onBack = onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
        ) {
            // --- This device --------------------------------------------
            SectionLabel("This device")

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing only changes the local text; nothing is stored until Save.
                Field(deviceName, { deviceName = it }, "Shown to helpers as", Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // Save trims the name, stores it locally first, then renames this device on the
                // sync account in the background; a failed rename is only logged and the stored
                // name stays.
                Button("Save") {
                    RemoteStore.deviceName = deviceName.trim()
                    Log.info("remote", "device name = ${deviceName.trim()}")
                    // The same name names this device on the sync account.
                    val name = deviceName.trim()
                    scope.launch {
                        try { Sync.rename(name) } catch (e: Exception) { Log.warn("remote", "sync rename: ${e.message}") }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Allow remote help on this device", color = WeeBe.text, fontSize = 15.sp)
                    Text(
                        if (hostOn) RemoteHost.status else "off",
                        color = WeeBe.muted, fontSize = 12.sp,
                    )
                }
                // The store is written before the service is started or stopped, and
                // onNeedNotifications is called each time the switch turns on, not only the first
                // time.
                Switch(
                    checked = hostOn,
                    onCheckedChange = { on ->
                        hostOn = on
                        RemoteStore.hostEnabled = on
                        if (on) {
                            onNeedNotifications()
                            RemoteService.start(context)
                        } else {
                            RemoteService.stop(context)
                        }
                        Log.info("remote", "host enabled=$on")
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = WeeBe.accent),
                )
            }

            // The row opens system accessibility settings whether input control is on or off.
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity; a failure to
            // open settings is only logged.
            LinkRow(
                icon = if (inputOn) Fa.circleCheck else Fa.handPointer,
                title = if (inputOn) "Input control is on" else "Turn on input control (Accessibility → Welriro)",
                subtitle = if (inputOn) "A helper can tap, type and scroll here"
                else "Without it a helper can only watch",
                onClick = {
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (e: Exception) {
                        Log.warn("remote", "accessibility settings: ${e.message}")
                    }
                },
            )

            // Pairing, session and helper controls appear only while hosting is enabled.
            if (hostOn) {
                val code6 = RemoteHost.pairingCode
                // Integer division truncates: with pairingExpires 10,500 ms after now, this gives
                // 10. With 900 ms left it gives 0, so the code is hidden for its last partial
                // second, and an expired time is clamped to 0 rather than going negative.
                val secondsLeft = ((RemoteHost.pairingExpires - now) / 1000).coerceAtLeast(0)
                if (code6 != null && secondsLeft > 0) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(WeeBe.raised)
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Read this code to the helper · ${secondsLeft}s",
                            color = WeeBe.muted, fontSize = 12.sp,
                        )
                        // Splits the code into groups of three for reading aloud, so 123456 shows
                        // as "123 456".
                        Text(
                            code6.chunked(3).joinToString(" "),
                            modifier = Modifier.padding(top = 6.dp),
                            color = WeeBe.text, fontSize = 34.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        )
                        Box(Modifier.padding(top = 8.dp)) {
                            Button("Cancel", filled = false) { RemoteHost.cancelPairing() }
                        }
                    }
                } else {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // An error from openPairing is put in the shared status line, which is
                        // drawn further down under the Help a PC section.
                        Button("Show a pairing code", filled = false) {
                            try {
                                RemoteHost.openPairing()
                            } catch (e: Exception) {
                                status = e.message
                            }
                        }
                    }
                }

                // An open session can be ended from here.
                RemoteHost.session?.let { session ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${session.name} is connected · " +
                                "${RemoteHost.framesSent} frames",
                            modifier = Modifier.weight(1f),
                            color = WeeBe.text, fontSize = 14.sp,
                        )
                        Button("Disconnect", filled = false) {
                            RemoteHost.endSession("disconnected here")
                        }
                    }
                }

                // The Switch and trash icon call RemoteHost directly; the shown list changes only
                // when helpersVersion changes.
                SectionLabel("Who may help this device")
                if (helpers.isEmpty()) {
                    Text(
                        "Nobody paired yet.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = WeeBe.muted, fontSize = 13.sp,
                    )
                }
                for (helper in helpers) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(helper.name, color = WeeBe.text, fontSize = 15.sp)
                            Text(
                                "${helper.viewerId} · " + if (helper.unattended)
                                    "may connect any time (Android still asks for the screen)"
                                else "asks before connecting",
                                color = WeeBe.muted, fontSize = 11.sp,
                            )
                        }
                        Switch(
                            checked = helper.unattended,
                            onCheckedChange = { v -> RemoteHost.setUnattended(helper.viewerId, v) },
                            colors = SwitchDefaults.colors(checkedTrackColor = WeeBe.accent),
                        )
                        IconButton(Fa.trash, 36.dp, WeeBe.muted) {
                            RemoteHost.removeHelper(helper.viewerId)
                        }
                    }
                }
            }

            SectionLabel("Help a PC")
            Text(
                "On the PC: ⋯ menu → Remote help → Show a pairing code. " +
                    "Type the 6 digits here.",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = WeeBe.muted, fontSize = 13.sp,
            )

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keeps only digits and at most six of them, so pasting 12-34 567 leaves 123456.
                Field(
                    code,
                    { v -> code = v.filter { it.isDigit() }.take(6) },
                    "Pairing code",
                    Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Enabled only with exactly six digits and no other action running.
                Button(
                    "Pair",
                    enabled = !busy && code.length == 6,
                    onClick = {
                        run(scope, setBusy = { busy = it }, setStatus = { status = it }, label = "pair") {
                            pairWithCode(codeState, pcsState, statusState)
                        }
                    },
                )
            }

            status?.let { msg ->
                val good = msg.startsWith("Paired") || msg.startsWith("Connecting")
                Text(
                    msg,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = if (good) WeeBe.ok else WeeBe.urgent,
                    fontSize = 13.sp,
                )
            }

            SectionLabel("Paired PCs")
            if (pcs.isEmpty()) {
                Text(
                    "None yet.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = WeeBe.muted, fontSize = 13.sp,
                )
            }
            for (pc in pcs) {
                // A missing entry, such as before the first presence reply, compares unequal to
                // true and reads as offline.
                val up = online[pc.deviceId] == true
                // Removing deletes the PC from the store and reloads the list; the change in size
                // restarts the presence loop.
                PcRow(
                    pc = pc,
                    online = up,
                    busy = busy,
                    onConnect = {
                        run(scope, setBusy = { busy = it }, setStatus = { status = it }, label = "connect") {
                            connectToPc(context, pc, statusState)
                        }
                    },
                    onRemove = {
                        RemoteStore.removePc(pc.deviceId)
                        pcs = RemoteStore.pcs()
                    },
                )
            }

            Text(
                "Touch = click · hold = right click · drag = drag · two fingers = scroll · " +
                    "keyboard button for typing.",
                modifier = Modifier.padding(16.dp),
                color = WeeBe.muted, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Launches block in scope, setting busy and clearing the status before it starts. An exception's
 * message becomes the status and is logged under label; a null message leaves the line hidden. The
 * finally block clears busy whether the block succeeds, throws or is cancelled.
 */
private fun run(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setStatus: (String?) -> Unit,
    label: String,
    block: suspend () -> Unit,
) {
    scope.launch {
        setBusy(true)
        setStatus(null)
        try {
            block()
        } catch (e: Exception) {
            setStatus(e.message)
            Log.warn("remote", "$label: ${e.message}")
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Draws one paired PC with a presence dot, its name and deviceId, and Connect and remove buttons;
 * all actions are passed in by the caller.
 */
@Composable
private fun PcRow(
    pc: PairedPc,
    online: Boolean,
    busy: Boolean,
    onConnect: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Presence dot.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (online) WeeBe.ok else WeeBe.line),
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(pc.name, color = WeeBe.text, fontSize = 15.sp)
            Text(
                "${pc.deviceId} · " + if (online) "online" else "offline",
                color = WeeBe.muted, fontSize = 11.sp,
            )
        }
        // Connecting needs the PC online and no other action running.
        Button("Connect", enabled = online && !busy, onClick = onConnect)
        // Removal happens on a single tap, with no confirmation step.
        IconButton(Fa.trash, 36.dp, WeeBe.muted, onClick = onRemove)
    }
}

/**
 * Asks whether the pending helper may see and control this device;
 * dismissing the dialog declines.
 */
@Composable
fun ConnectPrompt(p: RemoteHost.Pending) {
    // Each of the three ways out calls RemoteHost with the same Pending instance: Allow grants it,
    // while Not now and dismissing the dialog (back press or tap outside) both decline.
    AlertDialog(
        onDismissRequest = { RemoteHost.decline(p) },
        confirmButton = { Button("Allow") { RemoteHost.allow(p) } },
        dismissButton = { Button("Not now", filled = false) { RemoteHost.decline(p) } },
        title = { Text("Remote help") },
        text = { Text("${p.name} wants to see and control this device.", color = WeeBe.text) },
        containerColor = WeeBe.bg,
    )
}
