/*
 * Shows a full-screen PIN lock with a four-digit keypad and, when enabled, a biometric prompt,
 * calling onUnlocked when either check passes. Keypad taps append to the pin state, which drives
 * the dots and is checked by checkPin as soon as it reaches four characters. The biometric path is
 * set up once: the prompt is remembered, canUseBiometric gates both the automatic prompt on first
 * display and the fingerprint key, and a successful scan calls onUnlocked directly.
 */
package com.melmetor.app.ui.lock

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.melmetor.app.ui.theme.background
import com.melmetor.app.ui.theme.emerald
import com.melmetor.app.ui.theme.expense
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary

@Composable
fun PinLockScreen(
    correctPin: String = "1234",
    useBiometric: Boolean = false,
    onUnlocked: () -> Unit
) {
    // Entered digits as text, at most four long, because every digit handler checks the length
    // before appending.
    var pin by remember { mutableStateOf("") }
    // Message shown under the subtitle after a wrong PIN; once set, nothing in this screen sets it
    // back to null.
    var error by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity

    // Built once and only when useBiometric is set and the context is a FragmentActivity, which
    // BiometricPrompt needs; otherwise it stays null and every authenticate call below does nothing.
    val biometricPrompt = remember {
        if (activity != null && useBiometric) {
            BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    // Only success is handled because no other callback is overridden, so a
                    // cancel, error or failed scan leaves the keypad on screen.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        onUnlocked()
                    }
                }
            )
        } else null
    }

    // True only when biometrics were requested and the device reports strong biometrics as ready;
    // an exception from the check yields false instead of propagating. It is computed once, so a
    // change in enrollment while this screen is shown is not picked up.
    val canUseBiometric = remember {
        useBiometric && runCatching {
            BiometricManager.from(ctx)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    // Keyed on Unit, so the prompt opens automatically only once, when the screen first enters
    // composition; later prompts come from the fingerprint key.
    LaunchedEffect(Unit) {
        if (canUseBiometric) {
            biometricPrompt?.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock Hisabi Pro")
                    .setNegativeButtonText("Cancel")
                    .build()
            )
        }
    }

    // Does nothing until four digits are in. A match calls onUnlocked; a mismatch sets the error
    // and empties pin so the dots reset, e.g. entering 1, 2, 3, 5 against 1234 clears all four
    // dots.
    fun checkPin(entered: String) {
        if (entered.length == 4) {
            if (entered == correctPin) {
                onUnlocked()
            } else {
                error = "Wrong PIN. Try again."
                pin = ""
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Text("Hisabi Pro", color = MaterialTheme.colorScheme.onBackground,
            fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Enter your PIN to unlock", color = textSecondary)

        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = expense, fontSize = 13.sp)
        }

        Spacer(Modifier.height(24.dp))
        // PIN dots
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Dot i is filled when i is below the entered length, so with pin "12" the first two
            // dots are emerald and the last two stay surfaceAlt.
            repeat(4) { i ->
                Box(
                    Modifier.size(18.dp).clip(CircleShape)
                        .background(if (i < pin.length) emerald else surfaceAlt)
                )
            }
        }

        Spacer(Modifier.height(32.dp))

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked(3) splits the nine digits into rows 1-3, 4-6 and 7-9.
            listOf("1","2","3","4","5","6","7","8","9").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    row.forEach { d ->
                        NumKey(d) {
                            // The guard blocks a fifth digit, and checkPin reads the updated pin,
                            // so the fourth tap triggers the comparison.
                            if (pin.length < 4) {
                                pin += d
                                checkPin(pin)
                            }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // Without biometrics a 72 dp spacer takes the key's place, so 0 still sits in the
                // middle column, under 8.
                if (canUseBiometric) {
                    Box(
                        Modifier.size(72.dp).clip(CircleShape).clickable {
                            biometricPrompt?.authenticate(
                                BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Unlock Hisabi Pro")
                                    .setNegativeButtonText("Cancel").build()
                            )
                        },
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Filled.Fingerprint, "Biometric", Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary) }
                } else { Spacer(Modifier.width(72.dp)) }
                NumKey("0") { if (pin.length < 4) { pin += "0"; checkPin(pin) } }
                Box(
                    Modifier.size(72.dp).clip(CircleShape).clickable {
                        // Removes only the last digit, leaving any error message in place.
                        if (pin.isNotEmpty()) pin = pin.dropLast(1)
                    },
                    contentAlignment = Alignment.Center
                ) { Text("⌫", color = textSecondary, fontSize = 26.sp) }
            }
        }

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Round 72 dp key, the same size as the fingerprint and backspace keys; the whole circle is
 * clickable.
 */
@Composable
private fun NumKey(digit: String, onClick: () -> Unit) {
    Box(
        Modifier.size(72.dp).clip(CircleShape).background(surfaceAlt).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(digit, color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Medium)
    }
}
