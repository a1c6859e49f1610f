/*
 * Shows the transaction list with a free-text search, a row of type chips and category and account
 * dropdown filters, all held as local remembered state. That state feeds one memoized
 * filter-and-sort pass over the view model's transactions. Each row, drawn by TxnListItem, only
 * reports menu actions back through callbacks; the screen turns them into state that opens the
 * add/edit sheet, the delete confirmation or the receipt viewer. Edits, duplicates and deletes go
 * to FinanceViewModel, and the list refreshes when its data flow emits. decodeReceipt turns a
 * row's base64 attachment into a bitmap for the viewer, yielding null whenever that fails.
 */
package com.melmetor.app.ui.transactions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melmetor.app.model.Transaction
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.sheets.AddTransactionSheet
import com.melmetor.app.ui.theme.Background
import com.melmetor.app.ui.theme.Cyan
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt

/**
 * Needs the experimental Material 3 opt-in because ModalBottomSheet hosts the add/edit sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionsScreen(finance: FinanceViewModel) {
    val data by finance.data.collectAsState()

    // All filter and dialog flags live in remember, so they survive recomposition but reset when
    // the screen leaves composition.
    var search by remember { mutableStateOf("") }
    var typeFilter by remember { mutableStateOf<String?>(null) } // null=all, expense, income, transfer
    var categoryFilter by remember { mutableStateOf<String?>(null) }
    var accountFilter by remember { mutableStateOf<String?>(null) }
    // A non-null editing value and a true showAdd both open the same sheet; editing also supplies
    // the transaction used to prefill it.
    var editing by remember { mutableStateOf<Transaction?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // Transaction whose receipt is shown; empty when the viewer is closed
    var receiptFor by remember { mutableStateOf<List<Transaction>>(emptyList()) }
    val context = LocalContext.current
    // Holds the transaction awaiting delete confirmation; the dialog shows while it is non-null.
    var confirmDelete by remember { mutableStateOf<Transaction?>(null) }
    // Open flags for the two filter dropdowns; each menu closes itself on any choice or dismissal.
    var showCategoryMenu by remember { mutableStateOf(false) }
    var showAccountMenu by remember { mutableStateOf(false) }

    // Recomputed only when one of the five keys changes. A transaction passes when every set
    // filter matches exactly and, if the search is not blank, the query appears case-insensitively
    // in its title, merchant, location, notes, the amount's toString form or its tags joined by
    // spaces. Example: a search for "cafe" matches the title "Cafe Roma", and a query "food work"
    // can match tags [food, work] because of the joined form. Results are ordered newest date
    // first, with ties broken by later time first.
    val filtered = remember(data.transactions, search, typeFilter, categoryFilter, accountFilter) {
        data.transactions.filter { t ->
            (typeFilter == null || t.type == typeFilter) &&
                (categoryFilter == null || t.categoryId == categoryFilter) &&
                (accountFilter == null || t.accountId == accountFilter) &&
                (search.isBlank() ||
                    listOf(t.title, t.merchant ?: "", t.location ?: "", t.notes ?: "", t.amount.toString(), t.tags.joinToString(" "))
                        .any { it.contains(search, ignoreCase = true) })
        }.sortedWith(compareByDescending<Transaction> { it.date }.thenByDescending { it.time })
    }

    Column(modifier = Modifier.fillMaxSize().background(Background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Transactions", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            }
            // Opens the sheet in add mode; editing stays null, so no initial transaction is
            // passed.
            IconButton(onClick = { showAdd = true }) { Icon(Icons.Filled.Add, null) }
        }

        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            placeholder = { Text("Search title, merchant, amount…") },
        )
        Spacer(Modifier.height(8.dp))

        // Type filter chips
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // Each chip toggles, so tapping the selected chip clears the filter. For the All chip
            // both branches yield null, so it only ever resets the type filter.
            listOf(null to "All", "expense" to "Expense", "income" to "Income", "transfer" to "Transfer").forEach { (v, lbl) ->
                FilterChip(
                    selected = typeFilter == v,
                    onClick = { typeFilter = if (typeFilter == v) null else v },
                    label = { Text(lbl, fontSize = 11.sp) },
                    modifier = Modifier.padding(end = 6.dp),
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MaterialTheme.colorScheme.primary),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The Box anchors the dropdown under its chip.
            Box {
                // The label shows the chosen category's name, or "Category" when no filter is set
                // or when categoryOf returns null for the stored id; in the latter case the chip
                // still shows as selected.
                FilterChip(
                    selected = categoryFilter != null,
                    onClick = { showCategoryMenu = true },
                    label = {
                        Text(categoryFilter?.let { finance.categoryOf(it) }?.name ?: "Category", fontSize = 11.sp)
                    },
                    modifier = Modifier.padding(end = 6.dp),
                )
                DropdownMenu(expanded = showCategoryMenu, onDismissRequest = { showCategoryMenu = false }) {
                    DropdownMenuItem(text = { Text("All categories") }, onClick = { categoryFilter = null; showCategoryMenu = false })
                    // Lists every category with its group, setting the filter to the category id
                    // that the list filter compares against categoryId.
                    data.categories.forEach { c ->
                        DropdownMenuItem(text = { Text("${c.name} (${c.group})") }, onClick = { categoryFilter = c.id; showCategoryMenu = false })
                    }
                }
            }
            Box {
                // accountOf receives the possibly null filter directly; whenever it yields no
                // account, the label falls back to "Account".
                FilterChip(
                    selected = accountFilter != null,
                    onClick = { showAccountMenu = true },
                    label = {
                        Text(finance.accountOf(accountFilter)?.name ?: "Account", fontSize = 11.sp, maxLines = 1)
                    },
                )
                DropdownMenu(expanded = showAccountMenu, onDismissRequest = { showAccountMenu = false }) {
                    DropdownMenuItem(text = { Text("All accounts") }, onClick = { accountFilter = null; showAccountMenu = false })
                    data.accounts.forEach { a ->
                        DropdownMenuItem(text = { Text(a.name) }, onClick = { accountFilter = a.id; showAccountMenu = false })
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // Shown both when there are no transactions at all and when the filters exclude every one
        // of them.
        if (filtered.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize()) {
                EmptyState(Icons.Filled.Search, "No transactions found", "Try changing your search or filters.",
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 60.dp))
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by transaction id, so each row's own remembered state, such as
                // its open menu, stays with the same transaction when the list reorders; Compose
                // requires these keys to be unique.
                items(filtered, key = { it.id }) { txn ->
                    TxnListItem(
                        txn = txn,
                        finance = finance,
                        onEdit = { editing = txn },
                        onDuplicate = {
                            finance.duplicateTransaction(txn)
                            Toast.makeText(context, "Duplicated", Toast.LENGTH_SHORT).show()
                        },
                        onDelete = { confirmDelete = txn },
                        onViewReceipt = { receiptFor = listOf(txn) },
                    )
                }
                // Adds 82dp of blank space after the last row.
                item { Spacer(Modifier.height(82.dp)) }
            }
        }
    }

    // Both dismissal paths clear editing and showAdd together, so neither can reopen the sheet on
    // the next recomposition.
    if (editing != null || showAdd) {
        ModalBottomSheet(onDismissRequest = { editing = null; showAdd = false }) {
            AddTransactionSheet(finance = finance, onClose = { editing = null; showAdd = false }, initial = editing)
        }
    }

    // The deletion happens only on confirm; Cancel or an outside dismissal just clears
    // confirmDelete.
    confirmDelete?.let { txn ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { finance.deleteTransaction(txn); confirmDelete = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete transaction?") },
            text = { Text("\"${txn.title}\" will be removed and account balances adjusted.") },
        )
    }

    // Only the first list entry is shown; the row callback always sets the list to a single
    // transaction.
    if (receiptFor.isNotEmpty()) {
        val txn = receiptFor.first()
        Dialog(onDismissRequest = { receiptFor = emptyList() }) {
            // A null bitmap, from a missing or undecodable attachment, falls back to the
            // placeholder text.
            val bmp = decodeReceipt(txn.attachmentUri)
            if (bmp != null) {
                Image(bitmap = bmp.asImageBitmap(), contentDescription = "Receipt", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SurfaceAlt))
            } else {
                Column(modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(SurfaceAlt).padding(24.dp)) {
                    Text("No receipt attached", color = TextSecondary)
                }
            }
        }
    }
}

/**
 * Draws one transaction row with its own overflow menu; each menu item closes the menu before
 * invoking its callback, leaving all other state changes to the caller.
 */
@Composable
private fun TxnListItem(
    txn: Transaction,
    finance: FinanceViewModel,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onViewReceipt: () -> Unit,
) {
    // Collects the shared data flow again to read the settings used for date and money formatting.
    val settings = finance.data.collectAsState().value.settings
    val category = finance.categoryOf(txn.categoryId)
    // Any type other than income or transfer, including unknown strings, is styled as an expense
    // with a minus sign.
    val amountColor = when (txn.type) {
        "income" -> Income
        "transfer" -> Cyan
        else -> Expense
    }
    val sign = when (txn.type) {
        "income" -> "+"
        "transfer" -> "⇄"
        else -> "-"
    }
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to a generic icon and colour when categoryOf finds no category.
        CategoryAvatar(icon = category?.icon ?: "category", colorHex = category?.color ?: "#6366F1", size = 42)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(txn.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row {
                Text(Dates.formatDate(txn.date, settings.dateFormat), color = TextSecondary, fontSize = 11.sp)
                // Merchant and location are appended only when non-blank, each prefixed by a
                // middle dot.
                txn.merchant?.takeIf { it.isNotBlank() }?.let { Text(" · $it", color = TextSecondary, fontSize = 11.sp) }
                txn.location?.takeIf { it.isNotBlank() }?.let { Text(" · $it", color = TextSecondary, fontSize = 11.sp) }
            }
            Row {
                txn.tags.takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" "), color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
                }
                // The clip marker shows for any non-null attachment, even one that later fails to
                // decode in the viewer.
                txn.attachmentUri?.let { Text("  📎", fontSize = 10.sp) }
            }
        }
        Spacer(Modifier.width(8.dp))
        // Example: an income of amount 25 prints as "+" followed by whatever Fmt.plainMoney makes
        // of 25 under the current settings.
        Text(sign + Fmt.plainMoney(txn.amount, settings), color = amountColor, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, null) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menuOpen = false; onEdit() })
                DropdownMenuItem(text = { Text("Duplicate") }, onClick = { menuOpen = false; onDuplicate() })
                // The receipt entry is offered only for transactions that have an attachment.
                if (txn.attachmentUri != null) DropdownMenuItem(text = { Text("View receipt") }, onClick = { menuOpen = false; onViewReceipt() })
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/**
 * Expects a data URI and decodes the part after "base64,"; when that marker is absent,
 * substringAfter returns the whole string, which is then decoded as base64. Invalid base64 throws
 * and is caught, and BitmapFactory returns null for bytes it cannot read as an image, so every
 * failure yields null.
 */
private fun decodeReceipt(dataUri: String?): Bitmap? {
    if (dataUri == null) return null
    return try {
        val base64 = dataUri.substringAfter("base64,")
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }
}
