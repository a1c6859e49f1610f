package com.melmetor.app.ui.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$NotificationsScreenKt` {
    /**
     * The RowScope receiver means this can only be used inside a Row-scoped slot, such as a
     * button's content.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Mark all read", color = MaterialTheme.colorScheme.primary)
    }
    /**
     * Trailing list item that leaves 24 dp of empty space after the last entry.
     */
    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
