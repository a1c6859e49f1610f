/*
 * Renders a scrolling analytics screen from the finance view model's current data. Monthly and
 * weekly series and the category breakdown are cached and recomputed only when the transaction
 * list changes. The monthly income, expense and budget figures are recalculated on each
 * recomposition. Cards appear in a fixed order: quick stats, three charts, then category sections
 * that show only when they have data, an empty-state notice when there are no transactions, and a
 * footer.
 */
package com.melmetor.app.ui.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.charts.*
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.theme.*
import com.melmetor.app.ui.theme.background
import com.melmetor.app.util.Fmt
import java.time.LocalDate

/**
 * Twelve colours, more than the at most eight pie slices taken below.
 */
private val pieColors = listOf(
    Color(0xFFEF4444), Color(0xFFF97316), Color(0xFFEC4899), Color(0xFF3B82F6),
    Color(0xFF10B981), Color(0xFF8B5CF6), Color(0xFF6366F1), Color(0xFF14B8A6),
    Color(0xFF06B6D4), Color(0xFFA855F7), Color(0xFFF43F5E), Color(0xFFF59E0B),
)

@Composable
fun AnalyticsScreen(finance: FinanceViewModel) {
    // Delegated collection makes the whole screen recompose whenever the view model publishes new
    // data.
    val data by finance.data.collectAsState()
    val settings = data.settings
    // Read again on each recomposition, so month-based figures follow the current date.
    val today = LocalDate.now()

    // Keyed on the transaction list, so the series is rebuilt only when that list changes, not on
    // every recomposition.
    val (monthly, monthlyRange) = remember(data.transactions) { monthlySeries(data.transactions) }
    val (hist, histRange) = remember(data.transactions) { weeklyHistogram(data.transactions) }
    // The breakdown call takes no argument but is cached under the same transaction key.
    val expByCategory = remember(data.transactions) { finance.categoryBreakdown() }
    // Keeps the first eight entries in the map's iteration order, falling back to the raw key when
    // no category matches it.
    val pieData = expByCategory.entries.take(8).map {
        (finance.categoryOf(it.key)?.name ?: it.key) to it.value
    }
    val budgetSpent = expByCategory.entries.take(5)
    // Total budget limit, each budget scaled from its period to the length of the current month.
    val monthlyLimit = data.budgets.sumOf {
        // Any unrecognised period is treated as monthly. For example, a weekly budget of 70 in a
        // 30-day month gives 70 / 7 * 30 = 300.
        val days = when (it.period) { "daily" -> 1.0; "weekly" -> 7.0; "monthly" -> 30.44; "yearly" -> 365.25; else -> 30.44 }
        it.amount / days * today.lengthOfMonth()
    }

    Column(Modifier.fillMaxSize().background(background)) {
        Text(
            "Analytics",
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Quick stats
            item {
                val income = finance.monthlyIncome(today)
                val expense = finance.monthlyExpense(today)
                val savings = income - expense
                // The guard avoids dividing by zero or a negative income. toInt truncates, so
                // income 2000 and expense 1500 give savings of 500 and a rate of 25%. Overspending
                // gives a negative rate.
                val rate = if (income > 0) (savings / income * 100).toInt() else 0
                Row(Modifier.padding(horizontal = 16.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    MetricCard("Savings Rate", "$rate%", modifier = Modifier.weight(1f))
                    // Zero counts as a positive balance and is shown in the income colour.
                    MetricCard("Net Balance", Fmt.money(savings, settings), modifier = Modifier.weight(1f), color = if (savings >= 0) Income else Expense)
                }
            }

            // Charts
            item {
                ChartCard("Spending vs Budget") {
                    CashFlowAreaChart(
                        monthly.zip(monthlyRange.second), color = Expense,
                        budget = if (monthlyLimit > 0) monthlyLimit else null,
                    )
                }
            }

            item {
                ChartCard("Monthly Spending") {
                    GroupedBarChart(monthly, monthlyRange.first, monthlyRange.second)
                }
            }

            item {
                ChartCard("Weekly Transactions") {
                    DoubleLineChart(hist, histRange.first, histRange.second)
                }
            }

            // Category breakdown
            if (pieData.isNotEmpty()) {
                item {
                    ChartCard("By Category") { CategoryPieChart(pieData, pieColors) }
                }
            }

            // Budget utilisation of the top categories
            if (budgetSpent.isNotEmpty()) {
                item {
                    ChartCard("Budget Utilization") {
                        TopCategoriesBars(
                            budgetSpent.map { (key, spent) ->
                                (finance.categoryOf(key)?.name ?: key) to spent
                            },
                            Expense,
                        ) { Fmt.money(it, settings) }
                    }
                }
            }

            // The empty-state notice comes after the charts, which are still drawn with empty
            // series.
            if (data.transactions.isEmpty()) {
                item { Spacer(Modifier.height(20.dp)); EmptyState(Icons.Filled.Payment, "No data yet", "Add transactions to see analytics.") }
            }
            item {
                Text("Built by Example Studio", color = TextPrimary.copy(alpha = 0.4f),
                    fontSize = 10.sp, modifier = Modifier.padding(16.dp))
            }
            // Bottom padding so the footer is not flush with the end of the scroll.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
