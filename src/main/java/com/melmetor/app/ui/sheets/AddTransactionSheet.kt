/*
 * Builds a Compose sheet that creates a new transaction or edits an existing one. Its state is
 * seeded once from the edited transaction or from defaults. On each recomposition the category
 * list, the keyword match, the target accounts and the parsed amount are worked out again from
 * that state, and Save passes them to the view model's add or edit call. DropdownField reports
 * only the index of the chosen option, so each caller maps the index back into the same list it
 * built the options from. A picked receipt is read whole into memory and kept as a data URI
 * string.
 */
package com.melmetor.app.ui.sheets

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Transaction
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.InfoBanner
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.components.SheetField
import com.melmetor.app.ui.theme.income
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import com.melmetor.app.util.KeywordMap

/**
 * Each pair holds the stored type key and its label; the list order sets the segment order and the
 * index given to itemShape.
 */
private val txTypes = listOf("expense" to "Expense", "income" to "Income", "transfer" to "Transfer")

/**
 * Adds a transaction, or edits [initial] when given. [initialType] is the type a new one starts
 * with, e.g. from the dashboard's quick actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTransactionSheet(finance: FinanceViewModel, onClose: () -> Unit, initial: Transaction? = null, initialType: String = "expense") {
    // Collecting as state makes the sheet recompose when accounts, categories or settings change,
    // so the derived lists below stay current.
    val data by finance.data.collectAsState()
    val settings = data.settings
    // These remember calls have no keys, so they read initial and initialType only on first
    // composition; later changes to those parameters do not reset the fields.
    var type by remember { mutableStateOf(initial?.type ?: initialType) }
    var title by remember { mutableStateOf(initial?.title ?: "") }
    // The amount is edited as raw text; an edited 12.0 starts as "12.0".
    var amount by remember { mutableStateOf(initial?.amount?.toString() ?: "") }
    // Null until the user picks one; until then the category follows the keywords of the title.
    var pickedCategory by remember { mutableStateOf(initial?.categoryId) }
    // Tries the edited transaction's account, then the default expense account from settings, then
    // the first account, and ends with an empty id when there are no accounts.
    var accountId by remember {
        mutableStateOf(initial?.accountId ?: settings.defaultExpenseAccountId ?: data.accounts.firstOrNull()?.id ?: "")
    }
    // Null means no target was chosen; the target actually used is resolved into targetId further
    // down.
    var targetAccountId by remember { mutableStateOf(initial?.targetAccountId) }
    // A new transaction starts at the current date and time, as text in the formats Dates gives.
    var date by remember { mutableStateOf(initial?.date ?: Dates.todayIso()) }
    var time by remember { mutableStateOf(initial?.time ?: Dates.nowTime()) }
    var merchant by remember { mutableStateOf(initial?.merchant ?: "") }
    var notes by remember { mutableStateOf(initial?.notes ?: "") }
    // The receipt is kept as a data URI; editing keeps the one already attached.
    var attachment by remember { mutableStateOf(initial?.attachmentUri) }
    val context = LocalContext.current
    // GetContent returns null on a cancelled pick, so the current attachment stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Falls back to a generic binary type when the resolver knows none, giving a URI such
            // as data:application/octet-stream;base64,...
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // The whole file is read into memory with readBytes; if openInputStream returns null,
            // attachment becomes null.
            attachment = context.contentResolver.openInputStream(uri)?.use {
                "data:$mime;base64," + Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
            }
        }
    }

    // A transfer is filed under an expense category, as transferBetweenAccounts does.
    val categories = data.categories.filter { it.type == if (type == "income") "income" else "expense" }
    // A keyword counts only when it names a category of this type.
    val keyword = KeywordMap.match(title)?.takeIf { id -> categories.any { it.id == id } }
    // A picked category wins, then a keyword match, then the first category of the type, then an
    // empty id. When editing, pickedCategory starts as the stored category, so title keywords do
    // not replace it. For a new transaction the category follows the title as it is typed, until
    // the user picks one.
    val categoryId = pickedCategory ?: keyword ?: categories.firstOrNull()?.id ?: ""
    // The money goes to another account; the first other one is preset.
    val targets = data.accounts.filter { it.id != accountId }
    // A chosen target is kept only while it is still in targets. Example: with accounts A, B and C
    // and target B, changing the from-account to B leaves targets A and C, so targetId becomes A.
    // With a single account it is null.
    val targetId = targetAccountId?.takeIf { id -> targets.any { it.id == id } } ?: targets.firstOrNull()?.id
    // Empty or unparseable text counts as 0, which keeps Save disabled; "12,5" with a comma also
    // gives 0.
    val value = amount.toDoubleOrNull() ?: 0.0

    SheetContent(if (initial == null) "Add Transaction" else "Edit Transaction", onClose) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                txTypes.forEachIndexed { i, (t, label) ->
                    SegmentedButton(
                        selected = type == t,
                        // Another type has other categories, so a picked one is dropped.
                        onClick = { type = t; pickedCategory = null },
                        shape = SegmentedButtonDefaults.itemShape(i, txTypes.size),
                        label = { Text(label, fontSize = 12.sp) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Title") },
                placeholder = { Text("e.g. Lunch") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text("Amount") },
                prefix = { Text(settings.currencySymbol + " ") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // Editing would always find the transaction itself, so only a new one is checked.
            if (initial == null && value > 0 && finance.duplicateDetected(title.trim(), value)) {
                Spacer(Modifier.height(8.dp))
                InfoBanner("Possible duplicate: the same title and amount were already added today.")
            }
            Spacer(Modifier.height(12.dp))
            // The shown name comes from looking up the resolved categoryId. The picked index is
            // mapped back into the same filtered categories list that built the options.
            DropdownField(
                label = "Category",
                value = finance.categoryOf(categoryId)?.name ?: "",
                options = categories.map { it.name },
                onSelect = { idx -> pickedCategory = categories.getOrNull(idx)?.id },
            )
            Spacer(Modifier.height(12.dp))
            // The index maps into data.accounts in option order. Changing the from-account can
            // also move the resolved target (see targetId).
            DropdownField(
                label = if (type == "transfer") "From Account" else "Account",
                value = finance.accountOf(accountId)?.name ?: "Select account",
                options = data.accounts.map { "${it.name} (${Fmt.plainMoney(it.balance, settings)})" },
                onSelect = { idx -> accountId = data.accounts.getOrNull(idx)?.id ?: "" },
            )
            // targetAccountId is kept when the type leaves transfer and comes back, but Save sends
            // null as the target for other types.
            if (type == "transfer") {
                Spacer(Modifier.height(12.dp))
                // The options come from targets, so the from-account is never offered as the
                // destination.
                DropdownField(
                    label = "To Account",
                    value = finance.accountOf(targetId)?.name ?: "Select account",
                    options = targets.map { "${it.name} (${Fmt.plainMoney(it.balance, settings)})" },
                    onSelect = { idx -> targetAccountId = targets.getOrNull(idx)?.id },
                )
            }
            Spacer(Modifier.height(12.dp))
            // Date and time are passed on exactly as typed; nothing in this sheet parses them.
            SheetField(date, { date = it }, "Date (yyyy-MM-dd)")
            SheetField(time, { time = it }, "Time (HH:mm)")
            SheetField(merchant, { merchant = it }, "Merchant (optional)")
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Notes (optional)") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Tapping opens the image picker; the colour turns to income once a receipt is attached.
            val attachColor = if (attachment != null) income else MaterialTheme.colorScheme.primary
            // clickable comes before padding, so the padded area is part of the tap target.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { picker.launch("image/*") }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description because the text beside it names the state.
                Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(18.dp), tint = attachColor)
                Spacer(Modifier.width(6.dp))
                Text(if (attachment == null) "Attach receipt" else "Receipt attached", color = attachColor, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The sheet closes only when the view model accepts; on false (e.g. a pending account)
            // it stays open with the input intact while the error is shown.
            Button(
                onClick = {
                    val target = if (type == "transfer") targetId else null
                    val saved = if (initial == null) {
                        // The title is trimmed, and a blank merchant or blank notes are sent as
                        // null.
                        finance.addTransaction(
                            title = title.trim(), amount = value, type = type, categoryId = categoryId,
                            accountId = accountId, date = date, time = time, targetAccountId = target,
                            merchant = merchant.ifBlank { null }, notes = notes.ifBlank { null }, attachmentUri = attachment,
                        )
                    } else {
                        // copy keeps every field of initial that is not listed here, including its
                        // id.
                        finance.editTransaction(
                            initial.copy(
                                title = title.trim(), amount = value, type = type, categoryId = categoryId,
                                accountId = accountId, targetAccountId = target, date = date, time = time,
                                merchant = merchant.ifBlank { null }, notes = notes.ifBlank { null }, attachmentUri = attachment,
                            )
                        )
                    }
                    if (saved) onClose()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                // A transfer needs another account to go to.
                enabled = title.isNotBlank() && value > 0 && (type != "transfer" || targetId != null),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Save", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A read-only field that opens a menu of [options]; [onSelect] gets the picked index. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownField(label: String, value: String, options: List<String>, onSelect: (Int) -> Unit) {
    // Each DropdownField keeps its own open state, so opening one menu does not affect another.
    var open by remember { mutableStateOf(false) }
    // The box calls onExpandedChange when the anchor is tapped, and this toggles the menu.
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = !open }) {
        // readOnly with a no-op onValueChange means only onSelect can change the shown value. The
        // PrimaryNotEditable anchor makes a tap on the field open the menu.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
        )
        // Dismissing the menu closes it without calling onSelect.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The position in options is passed to onSelect, and the menu closes after each pick.
            options.forEachIndexed { i, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onSelect(i); open = false })
            }
        }
    }
}
