/*
 * Shows borrowed debts and lent dues on two tabs and routes every change to them through
 * FinanceViewModel: add, pay or receive, edit, and delete. DebtsDuesScreen owns all overlay state.
 * Each nullable holder names the record a sheet or dialog acts on, and setting it back to null
 * closes that overlay. Due rows are drawn here through DueCard. Debt rows come from DebtsListItem,
 * which is handed the row index and the shared holders. DebtCard and DueCard both feed RecordCard,
 * which picks colours from the status string and hides the settle action once settled. Each sheet
 * closes itself only when the view model call it makes returns true.
 */
package com.melmetor.app.ui.debts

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Debt
import com.melmetor.app.model.Due
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.components.SheetField
import com.melmetor.app.ui.components.StatusPill
import com.melmetor.app.ui.sheets.DropdownField
import com.melmetor.app.ui.theme.Cyan
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import java.time.LocalDate

/** Stored on each payment exactly as shown. */
private val paymentMethods = listOf("Cash", "Bank Transfer", "Mobile Banking")

/**
 * Tab 0 is debts and any other value is dues. That value also decides which kind of record the add
 * sheet creates. The debt overlays are MutableState objects and the due overlays are delegated
 * vars, but both follow the same rule: non-null opens, null closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebtsDuesScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // Kept as State objects because DebtsListItem and DebtsTabSegments read and write them directly.
    val data = finance.data.collectAsState()
    // Settings are taken from the current snapshot and passed down so cards and sheets format
    // money and dates by the user's choices.
    val settings = data.value.settings
    // Held with remember, so the tab resets to debts when the screen leaves composition or the
    // activity is recreated.
    val tab = remember { mutableStateOf(0) }
    val payingDebt = remember { mutableStateOf<Debt?>(null) }
    val editingDebt = remember { mutableStateOf<Debt?>(null) }
    val debtToDelete = remember { mutableStateOf<Debt?>(null) }
    var receivingDue by remember { mutableStateOf<Due?>(null) }
    var editingDue by remember { mutableStateOf<Due?>(null) }
    var dueToDelete by remember { mutableStateOf<Due?>(null) }
    var showAdd by remember { mutableStateOf(false) }

    ScreenScaffold(
        title = "Debts & Dues",
        onBack = onBack,
        actions = {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // DebtsTabSegments receives the holder itself so its buttons can both show and
                // change the selected tab.
                DebtsTabSegments(tab)
            }

            if (tab.value == 0) {
                if (data.value.debts.isEmpty()) {
                    // Weight 1 makes the placeholder fill the space under the segmented row, as
                    // the list does when there are debts.
                    EmptyState(
                        icon = Icons.Filled.Payments,
                        title = "No Debts",
                        subtitle = "Money you borrow shows up here",
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        // Debt rows are built by index with no key, so they are tracked by
                        // position. DebtsListItem gets the whole data State plus the index and
                        // reads the debt at that position itself.
                        items(data.value.debts.size) { i ->
                            DebtsListItem(settings, data, payingDebt, editingDebt, debtToDelete, i)
                        }
                    }
                }
            } else {
                if (data.value.dues.isEmpty()) {
                    EmptyState(
                        icon = Icons.Filled.Payments,
                        title = "No Dues",
                        subtitle = "Money you lend shows up here",
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        // Due rows also have no key. Each callback captures the due of its own
                        // row, so a tap opens the matching overlay with that snapshot.
                        items(data.value.dues) { due ->
                            DueCard(
                                due = due,
                                settings = settings,
                                onReceive = { receivingDue = due },
                                onEdit = { editingDue = due },
                                onDelete = { dueToDelete = due },
                            )
                        }
                    }
                }
            }
        }
    }

    // The add sheet follows the open tab: a debt on "Debts I owe", a due on "Debts owed to me".
    if (showAdd) {
        ModalBottomSheet(onDismissRequest = { showAdd = false }) {
            // isDebt is read from the tab on each recomposition of the sheet, and it picks the
            // title, the fields and the add call.
            AddDebtDueSheet(finance, isDebt = tab.value == 0, onClose = { showAdd = false })
        }
    }
    // Pay and receive work on the record captured at tap time; its payments so far decide the
    // new status, so the sheet is closed after each payment and reopened from the fresh list.
    payingDebt.value?.let { d ->
        ModalBottomSheet(onDismissRequest = { payingDebt.value = null }) {
            // The remaining amount and starting account come from d, the debt as it was when Pay
            // was tapped. The confirm lambda passes that same snapshot to payDebt.
            SettleSheet(
                finance = finance,
                title = "Pay ${d.personName}",
                remaining = d.remaining,
                initialAccountId = d.accountId,
                confirmLabel = "Confirm Payment",
                onConfirm = { amount, accountId, method -> finance.payDebt(d, amount, accountId, method) },
                onClose = { payingDebt.value = null },
            )
        }
    }
    // Mirrors the debt case, with receiveDue and the due's own account as the starting choice.
    receivingDue?.let { d ->
        ModalBottomSheet(onDismissRequest = { receivingDue = null }) {
            SettleSheet(
                finance = finance,
                title = "Receive from ${d.personName}",
                remaining = d.remaining,
                initialAccountId = d.accountId,
                confirmLabel = "Confirm Receipt",
                onConfirm = { amount, accountId, method -> finance.receiveDue(d, amount, accountId, method) },
                onClose = { receivingDue = null },
            )
        }
    }
    // EditDebtSheet seeds its fields from d once, with unkeyed remember, so the form reflects the
    // debt at the moment Edit was tapped.
    editingDebt.value?.let { d ->
        ModalBottomSheet(onDismissRequest = { editingDebt.value = null }) {
            EditDebtSheet(finance, d, onClose = { editingDebt.value = null })
        }
    }
    // Same pattern for dues. Closing clears editingDue, which discards the form's state.
    editingDue?.let { d ->
        ModalBottomSheet(onDismissRequest = { editingDue = null }) {
            EditDueSheet(finance, d, onClose = { editingDue = null })
        }
    }

    // Deleting reverses only the linked borrow or lend transaction; payments stay recorded.
    debtToDelete.value?.let { d ->
        AlertDialog(
            onDismissRequest = { debtToDelete.value = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteDebt(d); debtToDelete.value = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { debtToDelete.value = null }) { Text("Cancel") } },
            title = { Text("Delete debt to ${d.personName}?") },
        )
    }
    // The due delete dialog keeps the same order: call deleteDue, then clear the holder. Cancel or
    // dismiss only clears it.
    dueToDelete?.let { d ->
        AlertDialog(
            onDismissRequest = { dueToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteDue(d); dueToDelete = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { dueToDelete = null }) { Text("Cancel") } },
            title = { Text("Delete due from ${d.personName}?") },
        )
    }
}

@Composable
internal fun DebtCard(
    debt: Debt,
    settings: UserSettings,
    onPay: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    RecordCard(
        personName = debt.personName,
        amount = debt.amount,
        remaining = debt.remaining,
        dateLine = "Due ${Dates.formatDate(debt.dueDate, settings.dateFormat)}" +
            if (debt.interestRate > 0) " · ${debt.interestRate}% interest" else "",
        status = debt.status,
        settled = debt.status == "paid",
        settings = settings,
        actionLabel = "Pay",
        onAction = onPay,
        onEdit = onEdit,
        onDelete = onDelete,
    )
}

@Composable
private fun DueCard(
    due: Due,
    settings: UserSettings,
    onReceive: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    RecordCard(
        personName = due.personName,
        amount = due.amount,
        remaining = due.remaining,
        dateLine = "Expected ${Dates.formatDate(due.expectedReturnDate, settings.dateFormat)}" + if (due.isOld) " · old" else "",
        status = due.status,
        settled = due.status == "returned",
        settings = settings,
        actionLabel = "Receive",
        onAction = onReceive,
        onEdit = onEdit,
        onDelete = onDelete,
    )
}

/** The layout debts and dues share; a settled record hides its pay/receive action. */
@Composable
private fun RecordCard(
    personName: String,
    amount: Double,
    remaining: Double,
    dateLine: String,
    status: String,
    settled: Boolean,
    settings: UserSettings,
    actionLabel: String,
    onAction: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Settled records are green and "partial" is cyan. Any other status string, including ones not
    // listed here, falls through to amber.
    val statusColor = when {
        settled -> Income
        status == "partial" -> Cyan
        else -> Color(0xFFF59E0B)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryAvatar(icon = "handshake", colorHex = "#F59E0B", size = 40)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(personName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(dateLine, color = TextSecondary, fontSize = 11.sp)
                }
                // Only the first character is capitalised, so "partial" shows as "Partial" and the
                // rest of the string is left unchanged.
                StatusPill(status.replaceFirstChar { it.uppercase() }, statusColor)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Fmt.plainMoney(amount, settings), modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The remaining amount is shown in the income colour once settled and in the
                // expense colour while anything is still owed.
                Text(
                    "${Fmt.plainMoney(remaining, settings)} remaining",
                    color = if (settled) Income else Expense,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Settled records lose the Pay or Receive button. The weighted spacer keeps Edit
                // and Delete pinned to the right either way.
                if (!settled) TextButton(onClick = onAction) { Text(actionLabel) }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "Delete") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddDebtDueSheet(finance: FinanceViewModel, isDebt: Boolean, onClose: () -> Unit) {
    val data = finance.data.collectAsState()
    var personName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var interest by remember { mutableStateOf("") }
    // Borrow or lend date, then the due or expected-return date, a month later by default.
    var startDate by remember { mutableStateOf(Dates.todayIso()) }
    // LocalDate.toString gives ISO yyyy-MM-dd text, matching the field labels. plusMonths clamps
    // to the end of a shorter month, so a start on the 31st defaults to that month's last day.
    var endDate by remember { mutableStateOf(LocalDate.now().plusMonths(1).toString()) }
    var notes by remember { mutableStateOf("") }
    var contactId by remember { mutableStateOf<String?>(null) }
    // These three use delegated vars because only this function touches them. The account holders
    // stay as State objects so the account field can write into them.
    var contactMenuOpen by remember { mutableStateOf(false) }
    // "" means no account; AddDebtDueSheetAccountField writes these directly.
    val accountId = remember { mutableStateOf("") }
    val isOld = remember { mutableStateOf(false) }
    val accountMenuOpen = remember { mutableStateOf(false) }

    SheetContent(if (isDebt) "Add Debt" else "Add Due", onClose) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            SheetField(personName, { personName = it }, "Person Name")
            SheetField(phone, { phone = it }, "Phone")
            SheetField(amount, { amount = it }, "Amount", decimal = true)
            if (isDebt) SheetField(interest, { interest = it }, "Interest Rate (%)", decimal = true)
            SheetField(startDate, { startDate = it }, if (isDebt) "Borrow Date (yyyy-MM-dd)" else "Lend Date (yyyy-MM-dd)")
            SheetField(endDate, { endDate = it }, if (isDebt) "Due Date (yyyy-MM-dd)" else "Expected Return (yyyy-MM-dd)")
            SheetField(notes, { notes = it }, "Notes")
            // Picking a contact links it and fills the name and phone from it.
            ExposedDropdownMenuBox(expanded = contactMenuOpen, onExpandedChange = { contactMenuOpen = !contactMenuOpen }) {
                OutlinedTextField(
                    value = data.value.contacts.find { it.id == contactId }?.name ?: "None",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Contact (optional)") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(contactMenuOpen) },
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                )
                ExposedDropdownMenu(expanded = contactMenuOpen, onDismissRequest = { contactMenuOpen = false }) {
                    // None removes the link but keeps any name and phone already filled in from an
                    // earlier pick.
                    DropdownMenuItem(text = { Text("None") }, onClick = { contactId = null; contactMenuOpen = false })
                    // Picking a contact overwrites the name, but it replaces the phone only when
                    // the contact has one, so a typed phone survives a contact without a number.
                    data.value.contacts.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(c.name) },
                            onClick = { contactId = c.id; personName = c.name; phone = c.phone ?: phone; contactMenuOpen = false },
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            ExposedDropdownMenuBox(expanded = accountMenuOpen.value, onExpandedChange = { accountMenuOpen.value = !accountMenuOpen.value }) {
                // Receives the holders rather than values so it can set the chosen account and
                // close its menu; it is also handed isDebt and isOld.
                AddDebtDueSheetAccountField(data, accountId, isDebt, isOld, accountMenuOpen)
            }
            // Only dues can be old: money lent before tracking began, recorded without an outflow.
            if (!isDebt) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isOld.value, onCheckedChange = { isOld.value = it })
                    Text("Lent before tracking began", fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The sheet closes only when the view model accepts the record; otherwise its message
            // is shown and the input stays.
            Button(
                onClick = {
                    val value = amount.toDoubleOrNull() ?: 0.0
                    val added = if (isDebt) {
                        // Only the name is trimmed. Blank phone and notes become null, and the
                        // dates go through as typed text. Unparseable interest becomes 0.0. The
                        // amount's 0.0 fallback cannot be reached because the button requires a
                        // parsed amount above zero.
                        finance.addDebt(
                            personName.trim(), phone.ifBlank { null }, value, interest.toDoubleOrNull() ?: 0.0,
                            startDate, endDate, notes.ifBlank { null }, accountId.value.ifEmpty { null }, contactId,
                        )
                    } else {
                        // isOld is passed only here; debts have no such flag.
                        finance.addDue(
                            personName.trim(), phone.ifBlank { null }, value, startDate, endDate,
                            notes.ifBlank { null }, accountId.value.ifEmpty { null }, contactId, isOld.value,
                        )
                    }
                    if (added) onClose()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = personName.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (isDebt) "Add Debt" else "Add Due", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Pays a debt or receives a due, in part or whole. The amount starts at what remains; the account
 * starts at the record's own account when it still exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettleSheet(
    finance: FinanceViewModel,
    title: String,
    remaining: Double,
    initialAccountId: String?,
    confirmLabel: String,
    onConfirm: (amount: Double, accountId: String, method: String) -> Boolean,
    onClose: () -> Unit,
) {
    val data by finance.data.collectAsState()
    var amount by remember { mutableStateOf(remaining.toString()) }
    // An empty id matches no account, so selected stays null and the confirm button stays disabled
    // until an account is picked.
    var accountId by remember { mutableStateOf(initialAccountId ?: "") }
    var method by remember { mutableStateOf(paymentMethods.first()) }
    // This is null as well when the record's account no longer exists, in which case the field
    // reads "Select account".
    val selected = data.accounts.find { it.id == accountId }

    SheetContent(title, onClose) {
        Text("${Fmt.plainMoney(remaining, data.settings)} remaining", color = TextSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        SheetField(amount, { amount = it }, "Amount", decimal = true)
        // Options are mapped from data.accounts in order, so the chosen index maps straight back
        // to the same account's id.
        DropdownField(
            label = "Account",
            value = selected?.name ?: "Select account",
            options = data.accounts.map { "${it.name} (${Fmt.plainMoney(it.balance, data.settings)})" },
            onSelect = { i -> accountId = data.accounts[i].id },
        )
        Spacer(Modifier.height(12.dp))
        DropdownField("Method", method, paymentMethods) { i -> method = paymentMethods[i] }
        Spacer(Modifier.height(16.dp))
        // onConfirm's Boolean decides whether the sheet closes. On false the typed amount, account
        // and method stay for another try.
        Button(
            onClick = { if (onConfirm(amount.toDoubleOrNull() ?: 0.0, accountId, method)) onClose() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = selected != null && (amount.toDoubleOrNull() ?: 0.0) > 0,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(confirmLabel, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Edits the debt's details; editDebt keeps its id and payments. */
@Composable
private fun EditDebtSheet(finance: FinanceViewModel, debt: Debt, onClose: () -> Unit) {
    // Fields are seeded once from the debt. Numbers are shown through toString, so an amount of
    // 100 appears as "100.0", and a null phone or null notes appears as an empty field.
    var personName by remember { mutableStateOf(debt.personName) }
    var phone by remember { mutableStateOf(debt.phone ?: "") }
    var amount by remember { mutableStateOf(debt.amount.toString()) }
    var interest by remember { mutableStateOf(debt.interestRate.toString()) }
    var borrowDate by remember { mutableStateOf(debt.borrowDate) }
    var dueDate by remember { mutableStateOf(debt.dueDate) }
    var notes by remember { mutableStateOf(debt.notes ?: "") }

    SheetContent("Edit Debt", onClose) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            SheetField(personName, { personName = it }, "Person Name")
            SheetField(phone, { phone = it }, "Phone")
            SheetField(amount, { amount = it }, "Amount", decimal = true)
            SheetField(interest, { interest = it }, "Interest Rate (%)", decimal = true)
            SheetField(borrowDate, { borrowDate = it }, "Borrow Date (yyyy-MM-dd)")
            SheetField(dueDate, { dueDate = it }, "Due Date (yyyy-MM-dd)")
            SheetField(notes, { notes = it }, "Notes")
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = {
                    val updates = debt.copy(
                        personName = personName.trim(), phone = phone.ifBlank { null },
                        amount = amount.toDoubleOrNull() ?: 0.0, interestRate = interest.toDoubleOrNull() ?: 0.0,
                        borrowDate = borrowDate, dueDate = dueDate, notes = notes.ifBlank { null },
                    )
                    if (finance.editDebt(debt, updates)) onClose()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = personName.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Save", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Edits the due's details; editDue keeps its id and payments. */
@Composable
private fun EditDueSheet(finance: FinanceViewModel, due: Due, onClose: () -> Unit) {
    // The due form has no interest field. Status, account and the old flag are not editable here
    // and pass through unchanged in the copy below.
    var personName by remember { mutableStateOf(due.personName) }
    var phone by remember { mutableStateOf(due.phone ?: "") }
    var amount by remember { mutableStateOf(due.amount.toString()) }
    var lendDate by remember { mutableStateOf(due.lendDate) }
    var returnDate by remember { mutableStateOf(due.expectedReturnDate) }
    var notes by remember { mutableStateOf(due.notes ?: "") }

    SheetContent("Edit Due", onClose) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            SheetField(personName, { personName = it }, "Person Name")
            SheetField(phone, { phone = it }, "Phone")
            SheetField(amount, { amount = it }, "Amount", decimal = true)
            SheetField(lendDate, { lendDate = it }, "Lend Date (yyyy-MM-dd)")
            SheetField(returnDate, { returnDate = it }, "Expected Return (yyyy-MM-dd)")
            SheetField(notes, { notes = it }, "Notes")
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = {
                    val updates = due.copy(
                        personName = personName.trim(), phone = phone.ifBlank { null },
                        amount = amount.toDoubleOrNull() ?: 0.0, lendDate = lendDate,
                        expectedReturnDate = returnDate, notes = notes.ifBlank { null },
                    )
                    if (finance.editDue(due, updates)) onClose()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = personName.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Save", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
