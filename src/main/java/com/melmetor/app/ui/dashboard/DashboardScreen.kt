/*
 * Builds the finance dashboard. It reads the view model's data flow as Compose state and derives
 * the range-bound figures: transactions in range, income and expense series, a budget scaled to
 * the range, totals and the newest entries. It lays these out as one scrolling list of header,
 * balance chips, quick actions, range toggle, stat cards, charts and recent rows. The caller owns
 * the selected range and gets changes back through onRangeChange, so this screen only reads it. A
 * local nullable type string drives the add-transaction sheet: quick actions set it, and closing
 * or dismissing the sheet clears it.
 */
package com.melmetor.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Transaction
import com.melmetor.app.state.ChartRange
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.charts.CashFlowAreaChart
import com.melmetor.app.ui.charts.CategoryPieChart
import com.melmetor.app.ui.charts.ChartCard
import com.melmetor.app.ui.charts.GroupedBarChart
import com.melmetor.app.ui.charts.rangeIncomeExpense
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.PeriodToggle
import com.melmetor.app.ui.components.SectionHeader
import com.melmetor.app.ui.sheets.AddTransactionSheet
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.background
import com.melmetor.app.ui.theme.cyan
import com.melmetor.app.ui.theme.expense
import com.melmetor.app.ui.theme.income
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import java.time.LocalDate

/**
 * Twelve fixed slice colours handed to the pie chart; the top-categories list picks its dot colour
 * by index modulo this list's size.
 */
private val pieColors = listOf(
    Color(0xFFEF4444), Color(0xFFF97316), Color(0xFFEC4899), Color(0xFF3B82F6),
    Color(0xFF10B981), Color(0xFF8B5CF6), Color(0xFF6366F1), Color(0xFF14B8A6),
    Color(0xFF06B6D4), Color(0xFFA855F7), Color(0xFFF43F5E), Color(0xFFF59E0B)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    finance: FinanceViewModel,
    range: ChartRange,
    onRangeChange: (ChartRange) -> Unit,
    onOpenCoach: () -> Unit,
    onOpenNotifications: () -> Unit
) {
    // Collected as Compose state, so each value emitted by finance.data recomposes the screen and
    // re-runs the remember blocks whose keys changed.
    val data by finance.data.collectAsState()
    val settings = data.settings

    // Which kind of transaction the add sheet opens with; null means the sheet is hidden.
    var addSheetType by remember { mutableStateOf<String?>(null) }

    // Recomputed only when the transaction list or the range changes; the view model decides which
    // transactions fall inside the range.
    val periodTxs = remember(data.transactions, range) { finance.transactionsInRange(range) }
    // Destructured into the two series fed to both charts; their length comes from
    // rangeIncomeExpense, not from chartLabels.
    val (incomeSeries, expenseSeries) = remember(data.transactions, range) {
        rangeIncomeExpense(range, data.transactions)
    }
    // Keyed only on transactions, so switching the range never recomputes the category breakdown,
    // the top five or the pie data.
    val breakdown = remember(data.transactions) { finance.categoryBreakdown() }
    // First five entries in the breakdown's own iteration order, or fewer when the breakdown holds
    // fewer.
    val top5 = remember(data.transactions) { breakdown.entries.take(5) }
    // Up to eight entries for the pie, each labelled with its category name or, when categoryOf
    // finds none, the raw id.
    val pieData = remember(data.transactions) {
        breakdown.entries.take(8).map { (id, v) -> (finance.categoryOf(id)?.name ?: id) to v }
    }
    // Budgets scaled from their own period to the selected range; null when no budget applies
    val totalBudget = remember(data.budgets, range) {
        val today = LocalDate.now()
        // Days in the selected range; MONTH uses the current calendar month, so it is 28 in a
        // non-leap February and 31 in January.
        val rangeDays = when (range) {
            ChartRange.DAY -> 1.0
            ChartRange.WEEK -> 7.0
            ChartRange.MONTH -> today.lengthOfMonth().toDouble()
            ChartRange.YEAR -> 365.0
        }
        var total = 0.0
        for (budget in data.budgets) {
            // Any unrecognised period string is treated like "monthly" and uses the same 30.44-day
            // average.
            val periodDays = when (budget.period) {
                "daily" -> 1.0
                "weekly" -> 7.0
                "monthly" -> 30.44
                "yearly" -> 365.25
                else -> 30.44
            }
            // Turns each budget into a daily rate and stretches it over the range; for example a
            // monthly budget of 300 viewed as WEEK adds 300 / 30.44 * 7 ≈ 68.99.
            total += budget.amount / periodDays * rangeDays
        }
        // A total of zero or less, including the empty-list case, also yields null, so the chart
        // gets no budget value.
        if (total > 0.0) total else null
    }

    // Summed on every recomposition rather than remembered; types other than "income" and
    // "expense", such as "transfer", count toward neither total.
    val income = periodTxs.filter { it.type == "income" }.sumOf { it.amount }
    val expense = periodTxs.filter { it.type == "expense" }.sumOf { it.amount }
    // Negative when expense exceeds income; the Savings card then switches to the Expense colour.
    val net = income - expense

    // Label counts per range are 6, 7, 5 and 12.
    val chartLabels = remember(range) {
        when (range) {
            ChartRange.DAY -> listOf("12a", "4a", "8a", "12p", "4p", "8p")
            ChartRange.WEEK -> listOf("M", "T", "W", "T", "F", "S", "S")
            ChartRange.MONTH -> listOf("W1", "W2", "W3", "W4", "W5")
            ChartRange.YEAR -> listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        }
    }

    // Sorting ascending and taking the last five keeps the five greatest dates, and reversing puts
    // the greatest first; sortedBy is stable, so equal dates keep their relative order.
    val recent = periodTxs.sortedBy { it.date }.takeLast(5).reversed()

    Box(Modifier.fillMaxSize().background(background)) {
        // Each section is its own item, so the top-categories card and the empty state can be
        // added or left out on each recomposition.
        LazyColumn(Modifier.fillMaxSize()) {
            // Gradient Header
            item {
                Box(
                    Modifier.fillMaxWidth()
                        .background(Brush.linearGradient(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFFA855F7))))
                        .statusBarsPadding()
                        .padding(16.dp)
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("MelmeTor", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.weight(1f))
                            IconButton(onClick = onOpenNotifications) { Icon(Icons.Outlined.Notifications, contentDescription = "Notifications", tint = MaterialTheme.colorScheme.onBackground) }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(Dates.formatShort(Dates.todayIso()), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                    }
                }
            }

            item {
                val accounts = data.accounts
                Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Assets is the plain sum of account balances, while liabilities come from the
                    // view model's own total.
                    Box(Modifier.weight(1f)) { NetChip("Assets", Fmt.money(accounts.sumOf { it.balance }, settings)) }
                    Box(Modifier.weight(1f)) { NetChip("Liabilities", Fmt.money(finance.totalLiabilities, settings)) }
                }
            }

            // Quick Actions
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three add actions only set the sheet type; the sheet itself is composed
                    // after the list, outside the LazyColumn, while AI Coach calls straight out to
                    // the caller.
                    QuickAction("Expense", Color.Red, Modifier.weight(1f)) { addSheetType = "expense" }
                    QuickAction("Income", Color.Green, Modifier.weight(1f)) { addSheetType = "income" }
                    QuickAction("Transfer", Color.Cyan, Modifier.weight(1f)) { addSheetType = "transfer" }
                    QuickAction("AI Coach", Color.Yellow, Modifier.weight(1f)) { onOpenCoach() }
                }
            }

            // Period toggle
            item {
                // The toggle only reports the choice upward; the new range takes effect once the
                // caller passes it back in.
                PeriodToggle(range, onRangeChange, Modifier.padding(horizontal = 12.dp))
            }

            // Net cards
            item {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each value is built as the currency setting, a space, then plainMoney's
                    // output.
                    RangeStat("Income", settings.currency + " " + Fmt.plainMoney(income, settings), Income, Modifier.weight(1f))
                    RangeStat("Expense", settings.currency + " " + Fmt.plainMoney(expense, settings), Expense, Modifier.weight(1f))
                    RangeStat("Savings", settings.currency + " " + Fmt.plainMoney(net, settings), if (net >= 0) Income else Expense, Modifier.weight(1f))
                }
            }

            item {
                Column(Modifier.padding(horizontal = 8.dp)) {
                    ChartCard("Cash flow") {
                        // zip pairs each label with one income value and stops at the shorter
                        // list, so surplus values or labels are dropped; only income reaches this
                        // chart, with totalBudget alongside.
                        CashFlowAreaChart(chartLabels.zip(incomeSeries), budget = totalBudget)
                    }
                }
            }

            item {
                Column(Modifier.padding(horizontal = 8.dp)) {
                    ChartCard("Income vs Expense (recent)") {
                        Column(Modifier.padding(8.dp)) {
                            // Labels and both series go to the bar chart as separate lists, so
                            // matching their lengths is left to the chart.
                            GroupedBarChart(labels = chartLabels, values1 = incomeSeries, values2 = expenseSeries)
                        }
                    }
                }
            }

            item {
                Column(Modifier.padding(horizontal = 8.dp)) {
                    ChartCard("Spending by category") {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Row(Modifier.padding(vertical = 4.dp)) {
                                    // This total sums only the pie entries, at most eight, so
                                    // spending in categories past the eighth is not included.
                                    NetChip("Expense", Fmt.money(pieData.sumOf { it.second }, settings))
                                }
                            }
                            CategoryPieChart(pieData, pieColors, 180)
                        }
                    }
                }
            }

            // The whole card is left out when the breakdown has no entries.
            if (top5.isNotEmpty()) {
                item {
                    Column(Modifier.padding(horizontal = 8.dp)) {
                        ChartCard("Top categories") {
                            Column(Modifier.padding(12.dp)) {
                                top5.forEachIndexed { i, (id, amt) ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // Index i runs from 0 to at most 4 here, so each dot takes
                                        // one of the first five colours of the same list the pie
                                        // receives.
                                        Box(Modifier.size(12.dp).clip(CircleShape).background(pieColors[i % pieColors.size])) {}
                                        Spacer(Modifier.width(8.dp))
                                        // Falls back to the raw category id when the lookup
                                        // returns null, as the pie labels do.
                                        Text(finance.categoryOf(id)?.name ?: id, Modifier.weight(1f))
                                        Text(Fmt.money(amt, settings), fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            item { SectionHeader("Recent transactions", Modifier.padding(horizontal = 12.dp)) }

            // With no transactions in range, a single empty-state item replaces the rows.
            if (recent.isEmpty()) {
                item {
                    EmptyState(Icons.Filled.Payment, "No activity yet", "Add your first transaction to see it here.", modifier = Modifier.padding(40.dp))
                }
            } else {
                // One lazy item per recent transaction, at most five.
                items(recent.size) { i -> TransactionRow(recent[i], finance) }
            }

            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    // Add sheet
    if (addSheetType != null) {
        // The sheet is composed only while addSheetType is non-null; both dismissing it and the
        // sheet's own close reset the state to null, which removes it.
        ModalBottomSheet(onDismissRequest = { addSheetType = null }) {
            AddTransactionSheet(
                finance = finance,
                initialType = addSheetType ?: "expense",
                onClose = { addSheetType = null }
            )
        }
    }
}

/**
 * Label over value in a rounded box with a translucent white fill and white text; used for the
 * balance chips and the pie total.
 */
@Composable
private fun NetChip(label: String, value: String) {
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun QuickAction(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceAlt)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Add, null, tint = color, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = textSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
private fun RangeStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(surfaceAlt).padding(10.dp)) {
        Text(label, color = textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun TransactionRow(tx: Transaction, finance: FinanceViewModel) {
    val settings = finance.data.collectAsState().value.settings
    val cat = finance.categoryOf(tx.categoryId)
    val acc = finance.accountOf(tx.accountId)
    // Any type other than "income" or "transfer" is drawn as an expense, with the expense colour
    // and a minus sign.
    val color = when (tx.type) { "income" -> income; "transfer" -> cyan; else -> expense }
    val sign = when (tx.type) { "income" -> "+"; "transfer" -> "⇄"; else -> "-" }

    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing category falls back to the "category" icon name and a fixed hex colour string.
        CategoryAvatar(cat?.icon ?: "category", colorHex = cat?.color ?: "#6366F1", size = 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tx.title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Row {
                // Merchant and its separator appear only when the merchant is non-blank.
                if (!tx.merchant.isNullOrBlank()) {
                    Text(tx.merchant, fontSize = 11.sp, color = textSecondary)
                    Text(" · ", fontSize = 11.sp, color = textSecondary)
                }
                Text(Dates.formatDate(tx.date, settings.dateFormat), fontSize = 11.sp, color = textSecondary)
            }
            // An empty tag list adds no line.
            if (tx.tags.isNotEmpty()) Text(tx.tags.joinToString(" "), fontSize = 10.sp, color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.width(8.dp))
        // The amount carries no currency, only the sign prefix; transfers show ⇄ instead of + or
        // -.
        Text(sign + Fmt.plainMoney(tx.amount, settings), color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
