package com.melmetor.app.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmetor.app.model.NotificationItem
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.theme.Emerald
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Dates

/** Notifications list, unread entries first. */
@Composable
fun NotificationsScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    val data by finance.data.collectAsState()
    ScreenScaffold(
        title = "Notifications", onBack = onBack,
        actions = {
            TextButton(onClick = { finance.markAllNotificationsRead() }) {
                Text("Mark all read", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
    ) {
        val list = data.notifications
        if (list.isEmpty()) {
            EmptyState(icon = Icons.Filled.Notifications, title = "No notifications",
                subtitle = "Debt and due-reminder alerts appear here.", modifier = Modifier.padding(top = 60.dp))
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // Unread first because false sorts before true; sortedBy is stable, so each group
                // keeps the order of data.notifications. A fresh sorted copy is built on every
                // recomposition.
                items(list.sortedBy { it.isRead }) { n ->
                    NotificationCard(n) { finance.markNotificationRead(n.id) }
                }
                // Trailing 80dp of space after the last card, so it can scroll up clear of the
                // bottom edge.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }
}

@Composable
private fun NotificationCard(n: NotificationItem, onClick: () -> Unit) {
    // Only "debt" and "due" get their own colour and icon; any other type, including an unknown
    // one, falls back to Emerald with the bell.
    val color = when (n.type) { "debt" -> Expense; "due" -> Income; else -> Emerald }
    val icon = when (n.type) {
        "debt" -> Icons.Filled.ArrowDownward; "due" -> Icons.Filled.ArrowUpward; else -> Icons.Filled.Notifications
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon badge shows only while unread, so read rows start their text 36dp further
            // left, offset only by the 10dp spacer.
            if (!n.isRead) {
                Box(Modifier.size(36.dp).clip(CircleShape).background(color.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center) {
                    // Null content description: the icon only repeats the type colour.
                    Icon(icon, null, modifier = Modifier.size(18.dp), tint = color)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(n.title, fontSize = 13.sp,
                    fontWeight = if (!n.isRead) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(n.message, color = TextSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The trailing slot swaps the unread dot for the short date once the item is read.
            if (!n.isRead) Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            else Text(Dates.formatShort(n.date), color = TextSecondary, fontSize = 10.sp)
        }
    }
}
