package co.welriro.browser.ui

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import co.welriro.browser.core.Gate
import co.welriro.browser.remote.PairedPc
import co.welriro.browser.remote.ViewerLink

// Connect to a paired PC (this device is the viewer). When the context is an Activity the user has to
// confirm first; without one the connection goes ahead unconfirmed.
suspend fun connectToPc(ctx: Context, pc: PairedPc, status: MutableState<String?>) {
    // Declining returns before any connection attempt, leaving a status message.
    val activity = ctx as? Activity; if (activity != null) { val ok = Gate.confirm(activity, "Connect to ${pc.name}"); if (!ok) { status.value = "Not confirmed"; return } }
    status.value = "Connecting to ${pc.name}… (the PC may ask to allow it)"
    ViewerLink.connect(pc)
    // Reached only when connect returns normally; the connecting message shows while it suspends.
    status.value = null }
