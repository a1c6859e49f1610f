package com.melmetor.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$HomeShellKt` {
    /**
     * The second argument is the content description that screen readers announce for the mic
     * icon.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Filled.Mic, "Voice input")
    }
}
