/*
 * Shows a two-tab screen: one tab lists budgets with how much of each has been spent, the other
 * lists savings goals with their progress. Everything is read from the FinanceViewModel data flow,
 * so the lists redraw whenever that data changes. A few pieces of local state decide what is open:
 * boolean flags open the add sheets, and nullable holders point at the goal being deposited to or
 * the budget or goal waiting for delete confirmation. Every change goes through FinanceViewModel
 * calls (addBudget, addSavingsGoal, contributeSavingsGoal, deleteBudget, deleteSavingsGoal). The
 * new data then flows back through the same collected state.
 */
package com.melmetor.app.ui.budgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Budget
import com.melmetor.app.model.SavingsGoal
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ProgressBar
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.theme.Emerald
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt

/**
 * Pairs of stored goal category id and display label, used in both directions. AddGoalSheet builds
 * its menu from the labels and stores the id. GoalCard maps an id back to its label and shows the
 * raw id when no pair matches.
 */
private val goalCategories = listOf(
    "emergency" to "Emergency Fund",
    "vacation" to "Vacation",
    "car" to "Car",
    "house" to "House",
    "education" to "Education",
    "custom" to "Custom",
)

/**
 * Stored period values, passed to addBudget in lowercase. Menus capitalise only the first
 * character for display, so "weekly" is shown as "Weekly".
 */
private val periods = listOf("daily", "weekly", "monthly", "yearly")

/**
 * Root composable of the screen. Deleting, depositing and adding are all done by setting local
 * state here; the sheets and dialogs placed after the scaffold react to that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BudgetsGoalsScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // Collecting as state makes this screen recompose on every new data value. The settings taken
    // here come from the same snapshot as the lists.
    val data by finance.data.collectAsState()
    val settings = data.settings
    // 0 means the Budgets tab and 1 means Savings Goals. The value picks both the list shown and
    // which sheet the top-bar add button opens.
    var tab by remember { mutableStateOf(0) }
    var showAddBudget by remember { mutableStateOf(false) }
    var showAddGoal by remember { mutableStateOf(false) }
    // Holds the goal tapped for a deposit; while it is non-null the deposit sheet stays open. The
    // goal object is the one captured when the button was tapped.
    var depositGoal by remember { mutableStateOf<SavingsGoal?>(null) }
    // A non-null value opens the delete confirmation dialog for that item. Clearing it, by
    // confirming, cancelling or dismissing, closes the dialog.
    var budgetToDelete by remember { mutableStateOf<Budget?>(null) }
    var goalToDelete by remember { mutableStateOf<SavingsGoal?>(null) }

    // The single add action in the top bar depends on the current tab. On tab 0 it opens the
    // budget sheet; on any other value it opens the goal sheet.
    ScreenScaffold(
        title = "Budgets & Goals",
        onBack = onBack,
        actions = {
            IconButton(onClick = {
                if (tab == 0) showAddBudget = true else showAddGoal = true
            }) {
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = tab, modifier = Modifier.padding(horizontal = 8.dp)) {
                Tab(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    text = { Text("Budgets") },
                )
                Tab(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    text = { Text("Savings Goals") },
                )
            }

            // Each tab shows either an empty state or a list. Both take weight(1f) so they fill
            // the height left below the TabRow in the Column.
            if (tab == 0) {
                if (data.budgets.isEmpty()) {
                    EmptyState(
                        icon = Icons.Filled.Savings,
                        title = "No Budgets Yet",
                        subtitle = "Set monthly budgets to control your spending",
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        // Each card's delete lambda captures its own budget, so tapping Close
                        // marks exactly that budget for confirmation.
                        items(data.budgets) { budget ->
                            BudgetCard(finance, budget) { budgetToDelete = budget }
                        }
                    }
                }
            } else {
                if (data.savingsGoals.isEmpty()) {
                    EmptyState(
                        icon = Icons.Filled.Flag,
                        title = "No Savings Goals",
                        subtitle = "Set goals for emergency fund, vacation, etc.",
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        // The goal card gets the screen-level settings for money formatting. Its
                        // two callbacks only record which goal was tapped.
                        items(data.savingsGoals) { goal ->
                            GoalCard(
                                goal = goal,
                                settings = settings,
                                onDeposit = { depositGoal = goal },
                                onDelete = { goalToDelete = goal },
                            )
                        }
                    }
                }
            }
        }
    }

    // Sheets sit outside the scaffold so they draw above it. Each one closes by resetting its
    // flag, either from a swipe or outside dismissal or from the sheet's own onClose.
    if (showAddBudget) {
        ModalBottomSheet(onDismissRequest = { showAddBudget = false }) {
            AddBudgetSheet(finance, onClose = { showAddBudget = false })
        }
    }
    if (showAddGoal) {
        ModalBottomSheet(onDismissRequest = { showAddGoal = false }) {
            AddGoalSheet(finance, onClose = { showAddGoal = false })
        }
    }
    // The deposit sheet exists only while depositGoal is set. g is a non-null copy of the
    // reference, so it can be passed safely even though the state may be cleared inside.
    depositGoal?.let { g ->
        ModalBottomSheet(onDismissRequest = { depositGoal = null }) {
            DepositSheet(finance, g, onClose = { depositGoal = null })
        }
    }

    // Confirming deletes by id and then clears the pending state, which also closes the dialog.
    // Cancel and outside dismissal only clear the state.
    budgetToDelete?.let { b ->
        AlertDialog(
            onDismissRequest = { budgetToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteBudget(b.id); budgetToDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { budgetToDelete = null }) { Text("Cancel") } },
            title = {},
        )
    }
    // Works the same way as the budget dialog but calls deleteSavingsGoal with the goal's id.
    goalToDelete?.let { g ->
        AlertDialog(
            onDismissRequest = { goalToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteSavingsGoal(g.id); goalToDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { goalToDelete = null }) { Text("Cancel") } },
            title = {},
        )
    }
}

/**
 * Draws one budget row. The category comes from categoryOf, which can return null, and the spent
 * total comes from budgetSpent. Settings are collected again here from the same flow so money
 * formatting follows the current settings.
 */
@Composable
private fun BudgetCard(finance: FinanceViewModel, budget: Budget, onDelete: () -> Unit) {
    val settings = finance.data.collectAsState().value.settings
    val cat = finance.categoryOf(budget.categoryId)
    val spent = finance.budgetSpent(budget)
    // Progress is spent divided by cap, so spending 150 against a cap of 100 gives 1.5. A cap of
    // zero or below gives 0 instead of dividing by it.
    val progress = if (budget.amount <= 0) 0f else (spent / budget.amount).toFloat()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // When the category id matches nothing, a generic icon name and a fixed hex colour are
            // used so the avatar still draws.
            CategoryAvatar(icon = cat?.icon ?: "category", colorHex = cat?.color ?: "#6366F1", size = 40)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the raw category id as the title when no category is found.
                Text(
                    text = "${cat?.name ?: budget.categoryId} Budget Cap",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                ProgressBar(
                    progress = progress,
                    color = Emerald,
                    trackColor = Color(0xFFF59E0B),
                    overBudgetColor = Expense,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The spent text turns to the expense colour once progress reaches 1. That
                    // already happens when spending exactly equals the cap: at 100 of 100, this
                    // text is in the expense colour while the right-hand label still reads "0
                    // left" in the income colour.
                    Text(
                        "${Fmt.plainMoney(spent, settings)} spent",
                        color = if (progress >= 1f) Expense else TextSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("of ${Fmt.plainMoney(budget.amount, settings)}", color = TextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    // Only spending strictly above the cap switches to the "Over by" wording. For
                    // example, 130 of 100 shows the overflow of 30 formatted as money; otherwise
                    // the remaining amount is shown.
                    Text(
                        if (spent > budget.amount) "Over by ${Fmt.plainMoney(spent - budget.amount, settings)}"
                        else "${Fmt.plainMoney(budget.amount - spent, settings)} left",
                        color = if (spent > budget.amount) Expense else Income,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Close, contentDescription = "Delete")
            }
        }
    }
}

/**
 * Draws one savings goal from the goal object and the settings passed in. It holds no state and
 * reports taps only through onDeposit and onDelete.
 */
@Composable
private fun GoalCard(
    goal: SavingsGoal,
    settings: UserSettings,
    onDeposit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryAvatar(icon = goal.icon, colorHex = goal.color, size = 40)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(goal.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle is the category label, or the raw id if none matches, followed
                    // by the target date as formatted by Dates.formatShort.
                    Text(
                        "${goalCategories.find { it.first == goal.category }?.second ?: goal.category} · by ${Dates.formatShort(goal.targetDate)}",
                        color = TextSecondary,
                        fontSize = 11.sp,
                    )
                }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "Delete") }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${Fmt.plainMoney(goal.currentAmount, settings)} / ${Fmt.plainMoney(goal.targetAmount, settings)}",
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The same goal.percent value drives both the percentage text through Fmt.pct and
                // the bar, after converting it to Float.
                Text(Fmt.pct(goal.percent), color = TextSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            ProgressBar(
                progress = goal.percent.toFloat(),
                color = Emerald,
                trackColor = Color(0xFFF59E0B),
                overBudgetColor = Expense,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                // This is the only way into DepositSheet; tapping it sets depositGoal on the
                // parent screen.
                TextButton(onClick = onDeposit) { Text("Manage / Deposit") }
            }
        }
    }
}

/**
 * Form for a new budget. It holds the selected category id, the amount as raw text and the period
 * until the button submits them together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddBudgetSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    val data by finance.data.collectAsState()
    var category by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var period by remember { mutableStateOf("monthly") }
    var dropdownOpen by remember { mutableStateOf(false) }
    // Only categories whose type is exactly "expense" can be given a budget.
    val expenseCats = data.categories.filter { it.type == "expense" }

    SheetContent("Add Budget", onClose) {
        // The box's callback flips the flag, so tapping the field opens and closes the menu in
        // turn.
        ExposedDropdownMenuBox(expanded = dropdownOpen, onExpandedChange = { dropdownOpen = !dropdownOpen }) {
            OutlinedTextField(
                value = expenseCats.find { it.id == category }?.name ?: "",
                onValueChange = {},
                readOnly = true,
                label = { Text("Category") },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(dropdownOpen) },
            )
            ExposedDropdownMenu(expanded = dropdownOpen, onDismissRequest = { dropdownOpen = false }) {
                expenseCats.forEach { c ->
                    DropdownMenuItem(
                        text = { Text(c.name) },
                        onClick = { category = c.id; dropdownOpen = false },
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text("Budget Amount") },
            prefix = { Text(finance.data.value.settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // This flag is remembered inside the sheet's content lambda, so it lasts only as long as
        // the sheet is shown.
        var periodOpen by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(expanded = periodOpen, onExpandedChange = { periodOpen = !periodOpen }) {
            OutlinedTextField(
                value = period.replaceFirstChar { it.uppercase() },
                onValueChange = {},
                readOnly = true,
                label = { Text("Period") },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(periodOpen) },
            )
            ExposedDropdownMenu(expanded = periodOpen, onDismissRequest = { periodOpen = false }) {
                periods.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p.replaceFirstChar { it.uppercase() }) },
                        onClick = { period = p; periodOpen = false },
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only with a chosen category and an amount that parses to a
        // positive number, so "abc" or "0" keep it disabled. The sheet closes only when addBudget
        // returns true; a false result leaves the inputs in place.
        Button(
            onClick = {
                if (finance.addBudget(category, amount.toDoubleOrNull() ?: 0.0, period)) onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = category.isNotEmpty() && (amount.toDoubleOrNull() ?: 0.0) > 0,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Add Budget", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Form for a new savings goal. The category starts at "emergency", the date at today in ISO text
 * and the monthly contribution at "200"; everything except the category is edited as free text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddGoalSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("emergency") }
    var targetDate by remember { mutableStateOf(Dates.todayIso()) }
    var contribution by remember { mutableStateOf("200") }
    var catOpen by remember { mutableStateOf(false) }

    SheetContent("Add Savings Goal", onClose) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Goal Name") },
            placeholder = { Text("e.g. Emergency Fund") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        ExposedDropdownMenuBox(expanded = catOpen, onExpandedChange = { catOpen = !catOpen }) {
            OutlinedTextField(
                value = goalCategories.find { it.first == category }?.second ?: "",
                onValueChange = {},
                readOnly = true,
                label = { Text("Category") },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(catOpen) },
            )
            ExposedDropdownMenu(expanded = catOpen, onDismissRequest = { catOpen = false }) {
                goalCategories.forEach { (id, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { category = id; catOpen = false })
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = target,
            onValueChange = { target = it },
            label = { Text("Target Amount") },
            prefix = { Text(finance.data.value.settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The date is kept as typed text and handed on without checking here. The label asks for
        // yyyy-MM-dd, matching the ISO default.
        OutlinedTextField(
            value = targetDate,
            onValueChange = { targetDate = it },
            label = { Text("Target Date (yyyy-MM-dd)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = contribution,
            onValueChange = { contribution = it },
            label = { Text("Monthly Contribution") },
            prefix = { Text(finance.data.value.settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // The name is trimmed before saving. A contribution that does not parse, even an empty
        // field, falls back to 200.0 rather than 0. The button depends only on the name and a
        // positive target; the contribution field never disables it.
        Button(
            onClick = {
                if (finance.addSavingsGoal(
                        name.trim(),
                        target.toDoubleOrNull() ?: 0.0,
                        category,
                        targetDate,
                        contribution.toDoubleOrNull() ?: 200.0,
                    )
                ) onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = name.isNotBlank() && (target.toDoubleOrNull() ?: 0.0) > 0,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Add Goal", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Deposit form for one goal. It is seeded with the goal's monthly contribution when that is above
 * zero, as the number's toString text; otherwise the field starts empty.
 */
@Composable
private fun DepositSheet(finance: FinanceViewModel, goal: SavingsGoal, onClose: () -> Unit) {
    val settings = finance.data.collectAsState().value.settings
    var amount by remember { mutableStateOf(goal.monthlyContribution.takeIf { it > 0 }?.toString() ?: "") }

    SheetContent("Deposit to ${goal.name}", onClose) {
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text("Amount") },
            prefix = { Text(settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // The button is enabled only for a positive parsed amount. After calling
        // contributeSavingsGoal with the goal captured when the sheet opened, it closes straight
        // away. Unlike the add sheets, it does not wait for a success result.
        Button(
            onClick = {
                finance.contributeSavingsGoal(goal, amount.toDoubleOrNull() ?: 0.0)
                onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = (amount.toDoubleOrNull() ?: 0.0) > 0,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Confirm Deposit", fontWeight = FontWeight.SemiBold)
        }
    }
}
