package com.melmetor.app.ui.reports

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.ui.components.EmptyState

object `ComposableSingletons$ReportsScreenKt` {
    /**
     * The LazyItemScope receiver means this must be emitted as a lazy list item. It shows a
     * placeholder when there are no transactions.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Filled.Payment, "No transactions yet", "Add transactions to generate reports.")
    }
    /**
     * Fixed 24 dp spacer item that pads the end of the report list.
     */
    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
