/*
 * Shows a read-only, scrolling list of the finance data's installments and then its recurring
 * rules, each under its own header. The screen collects the view model's data flow as Compose
 * state, so each new emitted value recomposes both sections. Settings from that same snapshot
 * format the money and dates in every row. An empty list shows a placeholder line instead of rows,
 * and a spacer closes the column.
 */
package com.melmetor.app.ui.installments

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SectionHeader
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt

@Composable
fun InstallmentsRecurringScreen(
    finance: FinanceViewModel,
    onBack: () -> Unit,
) {
    // Data and settings are read once per recomposition, so both sections format from the same
    // snapshot.
    val data by finance.data.collectAsState()
    val settings = data.settings
    ScreenScaffold(title = "Installments & Recurring", onBack = onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { SectionHeader("Installments") }
            if (data.installments.isEmpty()) {
                item {
                    Text("No installments yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
            } else {
                // Rows are addressed by position with no stable key. The count comes from the same
                // list's size, so each index is in bounds for this snapshot.
                items(data.installments.size) { index ->
                    val installment = data.installments[index]
                    // The supporting line reads amount × count · next due date; totalInstallments 12
                    // gives "× 12 · due 2026-01-02" in the default date format.
                    ListItem(
                        headlineContent = { Text(installment.title) },
                        supportingContent = {
                            Text(
                                "${Fmt.money(installment.emiAmount, settings)} × ${installment.totalInstallments} · due ${Dates.formatDate(installment.nextDueDate, settings.dateFormat)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        },
                    )
                    // A divider follows every row, including the last, so the last installment has
                    // a divider just above the Recurring header.
                    HorizontalDivider()
                }
            }

            item { SectionHeader("Recurring") }
            if (data.recurring.isEmpty()) {
                item {
                    Text("No recurring rules yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
            } else {
                items(data.recurring.size) { index ->
                    val r = data.recurring[index]
                    ListItem(
                        headlineContent = { Text(r.title) },
                        supportingContent = {
                            Text(
                                "${Fmt.money(r.amount, settings)} · ${r.interval} · due ${Dates.formatDate(r.nextDueDate, settings.dateFormat)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        },
                    )
                    HorizontalDivider()
                }
            }

            // Adds 24dp of scrollable space after the final row or placeholder.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
