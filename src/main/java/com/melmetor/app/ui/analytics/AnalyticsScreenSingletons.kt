package com.melmetor.app.ui.analytics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.ui.components.EmptyState

/**
 * Each lambda is created once, when the object first loads, and the same instance serves every
 * caller.
 */
internal object AnalyticsScreenSingletons {
    /**
     * Empty-state item, offset 20dp from content above.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)); EmptyState(Icons.Filled.Payment, "No data yet", "Add transactions to see analytics.") }
    val lambda2: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

}
