package com.melmetor.app.ui.audit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.ui.theme.expense

/**
 * Row content for the clear action: the word "Clear" drawn in the expense colour.
 */
internal val lambda_1: @Composable (RowScope.() -> Unit) = { Text("Clear", color = expense) }

/**
 * Lazy list item holding only 24dp of empty vertical space.
 */
internal val lambda_2: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }
