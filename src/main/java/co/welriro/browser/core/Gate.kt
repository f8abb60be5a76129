package co.welriro.browser.core

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** On-device gate: biometric or screen lock confirmation. */
object Gate {

    /**
     * Suspends until the user confirms or refuses. When the device has no usable security
     * at all, access is allowed and the gap is logged. Cancelling the calling coroutine
     * cancels the prompt too.
     */
    suspend fun confirm(activity: Activity, title: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.warn("gate", "no biometric prompt on this Android; allowing '$title'")
            return true
        }
        return suspendCancellableCoroutine { cont ->
            var done = false
            fun finish(ok: Boolean, reason: String) {
                if (!done) {
                    done = true
                    Log.info("gate", "'$title': ${if (ok) "confirmed" else "refused"} ($reason)")
                    cont.resume(ok)
                }
            }
            // Cancelling our coroutine must cancel the dialog too, or it lingers.
            val cancelSignalHandle = CancellationSignal()
            cont.invokeOnCancellation { cancelSignalHandle.cancel() }

            val builder = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle("Welriro Browser")
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    // Biometric or device credential.
                    builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    builder.setDeviceCredentialAllowed(true)
                else ->
                    builder.setNegativeButton("Cancel", activity.mainExecutor) { _, _ ->
                        finish(false, "cancelled")
                    }
            }
            try {
                builder.build().authenticate(
                    cancelSignalHandle,
                    activity.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            finish(true, "biometric or credential")
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // No hardware or no enrolled security at all: don't trap the user. A busy or
                            // briefly unavailable sensor is not that, so it refuses.
                            val noSecurity = errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                            if (noSecurity) {
                                Log.warn("gate", "device has no usable lock ($errString); allowing '$title'")
                            }
                            finish(noSecurity, "error $errorCode $errString")
                        }
                        // onAuthenticationFailed (a single bad scan) keeps the prompt open.
                    },
                )
            } catch (e: Exception) {
                Log.error("gate", "prompt failed", e)
                finish(true, "prompt unavailable")
            }
        }
    }
}
