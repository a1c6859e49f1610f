/*
 * Builds the "More" menu screen: a title above a scrolling list of grouped rows that each show an
 * icon, a label and a live count summary, and pass a fixed route string to onNavigate when tapped.
 * MoreScreen reads its counts from the finance view model's collected data and from two of its
 * properties, MenuSection draws the grey group headers, and MenuRow draws each tappable row. The
 * Admin group is added only when the stored user's role is exactly "admin".
 */
package com.melmetor.app.ui.analytics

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContactPage
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmetor.app.data.LocalStore
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.theme.background
import com.melmetor.app.ui.theme.textSecondary

@Composable
fun MoreScreen(finance: FinanceViewModel, onNavigate: (String) -> Unit) {
    // Collecting the state inside composition means each new emission recomposes the screen, so
    // every count below reflects the latest snapshot.
    val data by finance.data.collectAsState()
    Column(Modifier.fillMaxSize().background(background)) {
        Text(
            "More",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Every row lives in this one item, so the lazy list composes and measures them
            // together as a single unit rather than row by row.
            item {
                MenuSection("Accounts & Assets")
                MenuRow("Accounts", Icons.Default.AccountBalanceWallet, "${data.accounts.size} accounts") { onNavigate("accounts") }
                MenuRow("Budgets & Goals", Icons.Default.Savings, "${data.budgets.size} budgets · ${data.savingsGoals.size} goals") { onNavigate("budgets") }
                // These two numbers come from view model properties, not from the collected data
                // snapshot used by the other rows.
                MenuRow("Debts & Dues", Icons.Default.Payments, "${finance.activeDebtLenders} lenders · ${finance.pendingBorrowers} borrowers") { onNavigate("debts") }
                MenuSection("People & Money")
                MenuRow("Contacts", Icons.Default.ContactPage, "${data.contacts.size} contacts") { onNavigate("contacts") }
                MenuRow("Installments & Recurring", Icons.Default.CalendarMonth, "${data.installments.size} EMIs · ${data.recurring.size} recurring") { onNavigate("installments") }
                MenuSection("Customization & Security")
                MenuRow("Categories", Icons.Default.Category, "${data.categories.size} categories") { onNavigate("categories") }
                MenuRow("Settings", Icons.Default.Settings, "Preferences & security") { onNavigate("settings") }
                // The role check runs each time this item composes; a missing user or any role
                // other than "admin", including a different letter case, hides the whole Admin
                // group.
                if (finance.isAdmin()) {
                    MenuSection("Admin")
                    MenuRow("Admin Panel", Icons.Default.AdminPanelSettings, "Manage users") { onNavigate("admin") }
                    MenuRow("Audit Logs", Icons.Default.Assignment, "Security audit trail") { onNavigate("audit") }
                }
                // Leaves 24dp of empty space after the last row.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun MenuSection(title: String) {
    // Plain label with no click handler; it only separates the groups visually.
    Text(title, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
private fun MenuRow(title: String, icon: ImageVector, subtitle: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area is also part of the tap and ripple
    // target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Draws a 38dp circle filled with the primary color at 12% alpha, with the 20dp icon
        // centered inside it; the icon has no content description because the title text names the
        // row.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp)) }
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the text column take all width left over, which pushes the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(subtitle, color = textSecondary, fontSize = 12.sp)
        }
        Icon(Icons.Default.ChevronRight, null, tint = textSecondary)
    }
}

/**
 * Ignores its receiver and reads the stored user directly; a null user yields a null role, and the
 * comparison then returns false.
 */
private fun FinanceViewModel.isAdmin(): Boolean = LocalStore.loadUser()?.role == "admin"
