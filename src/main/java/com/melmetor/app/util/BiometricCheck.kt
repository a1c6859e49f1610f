package com.melmetor.app.util

import android.content.Context
import androidx.biometric.BiometricManager

/** Biometric availability detection. */
object BiometricCheck {

    /** True when a strong biometric can be used for authentication;
     *  false when it can't or the check fails. */
    fun isAvailable(context: Context): Boolean {
        // runCatching turns any exception from BiometricManager into false. Only BIOMETRIC_STRONG
        // counts, so weak biometrics or a device PIN alone report unavailable.
        return runCatching {
            val bm = BiometricManager.from(context)
            bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    /** On Android we can't distinguish Face vs Fingerprint easily, so report
     *  "Biometric". Empty string when unavailable. */
    fun availableType(context: Context): String =
        if (isAvailable(context)) "Biometric" else ""
}
