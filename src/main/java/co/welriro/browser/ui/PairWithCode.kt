package co.welriro.browser.ui

import androidx.compose.runtime.MutableState

import co.welriro.browser.remote.PairedPc
import co.welriro.browser.remote.RemoteStore
import co.welriro.browser.remote.ViewerLink

// Enrol a PC by its pairing code, then refresh the stored list and clear the code field.
suspend fun pairWithCode(code: MutableState<String>, pcs: MutableState<List<PairedPc>>, status: MutableState<String?>) {
    // If pair throws, the typed code and the list keep their values.
    val paired = ViewerLink.pair(code.value); pcs.value = RemoteStore.pcs(); code.value = ""
    status.value = "Paired with ${paired.name}" }
