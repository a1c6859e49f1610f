package com.melmetor.app.ui.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.SectionHeader

/**
 * Notifications icon for a Box slot, tinted onBackground so it uses the theme's on-background
 * colour.
 */
internal val lambda_1: @Composable (BoxScope.() -> Unit) = { Icon(
    Icons.Outlined.Notifications,
    contentDescription = "Notifications",
    tint = MaterialTheme.colorScheme.onBackground,
) }

/**
 * One list item: a 16dp gap, then the Recent Activity header.
 */
internal val lambda_2: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(16.dp))
    SectionHeader("Recent Activity")
}

/**
 * Empty-state list item asking the user to add a first transaction.
 */
internal val lambda_3: @Composable (LazyItemScope.() -> Unit) = { EmptyState(Icons.Filled.Payment, "No activity yet", "Add your first transaction to see it here.") }

/**
 * List item holding only 24dp of empty space.
 */
internal val lambda_4: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }
