/*
 * Shows an admin list of user profiles and lets the admin approve, suspend or delete each one.
 * AdminScreen collects the view model's users flow, asks for a fresh fetch when it first enters
 * composition, and draws one UserCard per profile. Status buttons call setUserStatus directly,
 * while delete first stores the chosen profile in local state so that a confirmation dialog can
 * call deleteUser. The list redraws whenever the users flow emits, so the results of these calls
 * show up through that flow.
 */
package com.melmetor.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmetor.app.model.UserProfile
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.StatusPill
import com.melmetor.app.ui.theme.emerald
import com.melmetor.app.ui.theme.expense
import com.melmetor.app.ui.theme.income
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary

@Composable
fun AdminScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen on every emission of the flow and starts from the
    // flow's current value.
    val users by finance.users.collectAsState()
    // Holds the profile awaiting delete confirmation. A null value means no dialog is shown, and
    // remember keeps the value across recompositions.
    var toDelete by remember { mutableStateOf<UserProfile?>(null) }

    // The Unit key runs the fetch once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { finance.fetchAllUsers() }

    ScreenScaffold("Admin Panel", onBack) {
        if (users.isEmpty()) {
            EmptyState(Icons.Filled.Person, "No users yet", "Registered users appear here.",
                Modifier.padding(top = 60.dp))
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // Rows are indexed by position with no stable key, so each row's identity follows
                // its index in the current list.
                items(users.size) { index ->
                    val user = users[index]
                    // The row only records which user to delete. The actual deletion waits for the
                    // dialog's confirm button.
                    UserCard(user, finance, onDelete = { toDelete = user })
                }
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }

    // The dialog is drawn whenever a profile is pending. Confirm calls deleteUser and then clears
    // the state. Cancel or an outside dismiss clears it without deleting.
    toDelete?.let { user ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    finance.deleteUser(user.id)
                    toDelete = null
                }) { Text("Delete", color = expense) }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
            title = { Text("Delete user?") },
            text = { Text("${user.name}'s account and data will be permanently deleted.") },
        )
    }
}

@Composable
private fun UserCard(profile: UserProfile, finance: FinanceViewModel, onDelete: () -> Unit) {
    // Only the exact strings "approved" and "suspended" get their own colours. Any other status
    // value, including an unexpected one, falls through to amber.
    val statusColor = when (profile.status) {
        "approved" -> income
        "suspended" -> expense
        else -> Color(0xFFF59E0B)
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceAlt),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            profile.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.width(8.dp))
                        // Only the exact role "admin" gets the emerald pill. Every other role is
                        // drawn in the secondary text colour.
                        StatusPill(profile.role, if (profile.role == "admin") emerald else textSecondary)
                    }
                    // take(10) keeps at most the first ten characters of createdAt. A shorter
                    // string is returned whole, so this never throws.
                    Text("${profile.phone} · ${profile.createdAt.take(10)}",
                        color = textSecondary, fontSize = 11.sp)
                }
                StatusPill(profile.status, statusColor)
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, "Delete", tint = expense)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each button offers only a change away from the current status. An approved user
                // sees only Suspend, a suspended user sees only Approve, and any other status
                // shows both.
                if (profile.status != "approved") {
                    TextButton(onClick = { finance.setUserStatus(profile.id, "approved") }) {
                        Text("Approve", color = income)
                    }
                }
                if (profile.status != "suspended") {
                    TextButton(onClick = { finance.setUserStatus(profile.id, "suspended") }) {
                        Text("Suspend", color = expense)
                    }
                }
            }
        }
    }
}
