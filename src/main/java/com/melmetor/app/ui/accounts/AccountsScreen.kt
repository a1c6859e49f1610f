/*
 * Lists the user's accounts under a card of totals and lets the user add accounts, move money
 * between two of them and delete one, each through a FinanceViewModel call. The screen collects
 * finance.data, so every stored change recomposes it, and the view model's totals are read again
 * each time. Three local state values decide what is shown over the list: the add sheet, the
 * transfer sheet and the delete confirmation for one chosen account. Each sheet keeps its own form
 * state, calls the view model on submit and closes only when that call returns true. The ids in
 * accountTypes are what an account stores; the labels are only displayed.
 */
package com.melmetor.app.ui.accounts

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
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SwapHoriz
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
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Account
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.ColorSwatches
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.components.SheetField
import com.melmetor.app.ui.sheets.DropdownField
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Fmt

/**
 * The types the view model sums into its totals; the id on the left is what is stored on an
 * account.
 */
private val accountTypes = listOf(
    "cash" to "Cash",
    "bank" to "Bank",
    "debit_card" to "Debit Card",
    "mobile_banking" to "Mobile Banking",
    "wallet" to "Wallet",
    "credit_card" to "Credit Card",
)

/** CatIcons names that have an account icon. */
private val accountIcons = listOf("wallet", "credit_card", "bank", "cash")

/**
 * Entry point of the screen. It owns only UI state; every change to accounts goes through the
 * FinanceViewModel passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // Collecting the flow as Compose state subscribes this composable, so adding, transferring or
    // deleting recomposes the list and the totals without any manual refresh.
    val data by finance.data.collectAsState()
    val settings = data.settings
    val accounts = data.accounts
    var showAdd by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    // Holds the account whose close button was tapped. Non-null shows the confirm dialog and null
    // hides it, so at most one deletion is pending at a time.
    var accountToDelete by remember { mutableStateOf<Account?>(null) }
    // The view model's totals are plain getters, not state. Reading them here, where data is
    // collected, recomputes them on every change; inside a list item they would go stale.
    val netWorth = finance.netWorth
    // Label and amount pairs in display order. TotalsCard prints them in this order beneath the
    // net worth.
    val totals = listOf(
        "Total Assets" to finance.totalAssets,
        "Liabilities" to finance.totalLiabilities,
        "Cash in Hand" to finance.cashInHand,
        "Bank & Cards" to finance.bankBalance,
        "Mobile & Wallets" to finance.mobileBankingBalance,
    )

    ScreenScaffold(
        title = "Accounts",
        onBack = onBack,
        actions = {
            // A transfer needs two accounts, so the action waits for the second one.
            IconButton(onClick = { showTransfer = true }, enabled = accounts.size >= 2) {
                Icon(Icons.Filled.SwapHoriz, contentDescription = "Transfer")
            }
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    ) {
        // With no accounts the totals card is skipped too, and only the placeholder fills the
        // screen.
        if (accounts.isEmpty()) {
            EmptyState(
                icon = Icons.Filled.AccountBalanceWallet,
                title = "No Accounts Yet",
                subtitle = "Add cash, bank or card accounts to track balances",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // The totals card is the first item of the lazy list, so it scrolls away with the
                // accounts rather than staying pinned.
                item { TotalsCard(settings, netWorth, totals) }
                // Keyed by account id so each card keeps its identity when accounts are added or
                // removed. LazyColumn throws on a repeated key, so ids must be unique across the
                // list.
                items(accounts, key = { it.id }) { account ->
                    AccountCard(account, settings) { accountToDelete = account }
                }
                // Trailing space so the last card does not sit against the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // The sheet stays composed while showAdd is true. Both a swipe or outside tap and the sheet's
    // own close button clear the flag. The sheet leaves composition when it closes, so its form
    // starts empty next time.
    if (showAdd) {
        ModalBottomSheet(onDismissRequest = { showAdd = false }) {
            AddAccountSheet(finance, onClose = { showAdd = false })
        }
    }
    if (showTransfer) {
        ModalBottomSheet(onDismissRequest = { showTransfer = false }) {
            // TransferSheet collects the data itself, so its account pickers follow the stored
            // list while it is open.
            TransferSheet(finance, onClose = { showTransfer = false })
        }
    }

    // deleteAccount also removes every transaction that uses the account, so the dialog says so.
    accountToDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { accountToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteAccount(a.id); accountToDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { accountToDelete = null }) { Text("Cancel") } },
            title = { Text("Delete ${a.name}?") },
            text = { Text("Its transactions are deleted with it.") },
        )
    }
}

/**
 * Net worth uses the Income colour at zero or above and the Expense colour below zero. For
 * example, -12.5 shows in Expense and 0 in Income. The rows below it are always shown in the plain
 * text colour.
 */
@Composable
private fun TotalsCard(settings: UserSettings, netWorth: Double, rows: List<Pair<String, Double>>) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("Net Worth", color = TextSecondary, fontSize = 12.sp)
            Text(
                Fmt.money(netWorth, settings),
                color = if (netWorth < 0) Expense else Income,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // Each pair is destructured into its label and amount. Fmt.money formats every amount
            // with the same user settings as the net worth.
            rows.forEach { (label, value) ->
                Row(modifier = Modifier.padding(vertical = 2.dp)) {
                    Text(label, modifier = Modifier.weight(1f), color = TextSecondary, fontSize = 13.sp)
                    Text(Fmt.money(value, settings), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * onDelete only records the account in AccountsScreen. Nothing is deleted until the dialog is
 * confirmed.
 */
@Composable
private fun AccountCard(account: Account, settings: UserSettings, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            CategoryAvatar(icon = account.icon, colorHex = account.color, size = 40)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The name takes one line and is cut with an ellipsis, so a long name cannot push
                // the balance or the delete button off the row.
                Text(account.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An unknown type shows its raw id; the account number follows when there is one.
                Text(
                    listOfNotNull(accountTypes.find { it.first == account.type }?.second ?: account.type, account.accountNumber)
                        .joinToString(" · "),
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }
            // Same sign rule as the net worth: a balance of -50 shows in Expense and 0 or more in
            // Income.
            Text(
                Fmt.money(account.balance, settings),
                color = if (account.balance < 0) Expense else Income,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "Delete") }
        }
    }
}

/**
 * All form state is local and starts from fixed defaults: type cash, icon wallet and colour
 * #10B981. That colour is the first swatch, so one dot starts ringed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddAccountSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("cash") }
    var balance by remember { mutableStateOf("") }
    var accountNumber by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf("wallet") }
    var color by remember { mutableStateOf("#10B981") }
    var iconOpen by remember { mutableStateOf(false) }

    SheetContent("Add Account", onClose) {
        SheetField(name, { name = it }, "Account Name")
        // DropdownField is given the display labels and reports back an index, which is mapped
        // into accountTypes to store the id. For example, picking "Debit Card" (index 2) stores
        // "debit_card". A type missing from the list would show an empty label.
        DropdownField("Type", accountTypes.find { it.first == type }?.second ?: "", accountTypes.map { it.second }) { i ->
            type = accountTypes[i].first
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = balance,
            onValueChange = { balance = it },
            label = { Text("Opening Balance") },
            prefix = { Text(finance.data.value.settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        SheetField(accountNumber, { accountNumber = it }, "Account Number (optional)")
        // The text field is read-only, so the menu is the only way to change the icon. Tapping the
        // anchor toggles the menu open or shut.
        ExposedDropdownMenuBox(expanded = iconOpen, onExpandedChange = { iconOpen = !iconOpen }) {
            OutlinedTextField(
                value = icon.replace('_', ' ').replaceFirstChar { it.uppercase() },
                onValueChange = {},
                readOnly = true,
                label = { Text("Icon") },
                leadingIcon = { CategoryAvatar(icon = icon, colorHex = color, size = 32) },
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(iconOpen) },
            )
            // Picking an entry stores that name and closes the menu. Each entry previews the icon
            // in the colour currently selected below.
            ExposedDropdownMenu(expanded = iconOpen, onDismissRequest = { iconOpen = false }) {
                accountIcons.forEach { iconName ->
                    DropdownMenuItem(
                        text = { Text(iconName.replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                        leadingIcon = { CategoryAvatar(icon = iconName, colorHex = color, size = 28) },
                        onClick = { icon = iconName; iconOpen = false },
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Colour", color = TextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // ColorSwatches compares hex strings without regard to case, so the dot matching the
        // stored colour is the one ringed.
        ColorSwatches(selected = color, onSelect = { color = it })
        Spacer(Modifier.height(16.dp))
        // The sheet closes only when addAccount accepts; a refusal leaves the input for fixing and
        // its message reaches the user through the view model's error. An empty balance opens at 0.
        Button(
            onClick = {
                if (finance.addAccount(
                        name.trim(),
                        type,
                        balance.toDoubleOrNull() ?: 0.0,
                        accountNumber.trim().ifBlank { null },
                        icon,
                        color,
                    )
                ) onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = name.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Add Account", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Both ids start empty, so nothing is picked and the button stays disabled until two accounts and
 * an amount are chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransferSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    val data by finance.data.collectAsState()
    var fromId by remember { mutableStateOf("") }
    var toId by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }

    SheetContent("Transfer Between Accounts", onClose) {
        // Both pickers offer every account, including the one already picked in the other; only
        // the button's enabled check keeps them apart.
        AccountPicker("From", data.accounts, fromId) { fromId = it }
        Spacer(Modifier.height(12.dp))
        AccountPicker("To", data.accounts, toId) { toId = it }
        Spacer(Modifier.height(12.dp))
        // For example, "25" parses to 25.0 and enables the button once two different accounts are
        // picked. "0", "-5" and "abc" all leave it disabled.
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text("Amount") },
            prefix = { Text(data.settings.currencySymbol + " ") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // transferBetweenAccounts refuses the same account twice and non-positive amounts; the
        // button is disabled for both, and the sheet stays open if it still refuses.
        Button(
            onClick = {
                if (finance.transferBetweenAccounts(fromId, toId, amount.toDoubleOrNull() ?: 0.0)) onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = fromId.isNotEmpty() && toId.isNotEmpty() && fromId != toId && (amount.toDoubleOrNull() ?: 0.0) > 0,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Transfer", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The selection is held as an id, and its label is looked up by id. An empty or no-longer-present
 * id shows blank. The reported index is mapped back through the same list, so two accounts with
 * one name still resolve to different ids.
 */
@Composable
private fun AccountPicker(label: String, accounts: List<Account>, selectedId: String, onSelect: (String) -> Unit) {
    DropdownField(label, accounts.find { it.id == selectedId }?.name ?: "", accounts.map { it.name }) { i -> onSelect(accounts[i].id) }
}
