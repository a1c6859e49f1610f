/*
 * Shows the categories grouped by type and lets the user add, edit and delete them through
 * FinanceViewModel. Each entry of categoryTypes produces a header followed by the categories whose
 * type matches, so a category with any other type is not listed. One CategorySheet serves both
 * adding and editing, chosen by whether it is given a category. Deletion waits for a confirmation
 * dialog.
 */
package com.melmetor.app.ui.categories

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Category
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.ColorSwatches
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SectionHeader
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.components.SheetField
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary

/** The two category types, stored lowercase; the label is only for display. */
private val categoryTypes = listOf("expense" to "Expense", "income" to "Income")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // Collecting the data means any add, edit or delete re-filters the groups on the next
    // recomposition.
    val data by finance.data.collectAsState()
    var showAdd by remember { mutableStateOf(false) }
    // A non-null value shows the edit sheet for that category; null hides it.
    var editing by remember { mutableStateOf<Category?>(null) }
    var categoryToDelete by remember { mutableStateOf<Category?>(null) }

    ScreenScaffold(
        title = "Categories",
        onBack = onBack,
        actions = {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Each type adds a header item and its filtered categories to one lazy list. Both
            // groups therefore share one key space, and a repeated category id would make
            // LazyColumn throw.
            categoryTypes.forEach { (type, label) ->
                item { SectionHeader("$label Categories") }
                // The filter compares the stored type exactly. For example, a category typed
                // "Expense" would match neither group.
                items(data.categories.filter { it.type == type }, key = { it.id }) { cat ->
                    CategoryCard(cat, onEdit = { editing = cat }, onDelete = { categoryToDelete = cat })
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The add sheet passes a null category, which puts CategorySheet into add mode with empty
    // fields.
    if (showAdd) {
        ModalBottomSheet(onDismissRequest = { showAdd = false }) {
            CategorySheet(finance, category = null, onClose = { showAdd = false })
        }
    }
    // The sheet edits the category captured at tap time.
    editing?.let { c ->
        ModalBottomSheet(onDismissRequest = { editing = null }) {
            CategorySheet(finance, category = c, onClose = { editing = null })
        }
    }

    // The whole Category object is passed to deleteCategory, not just its id.
    categoryToDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { categoryToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteCategory(c); categoryToDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { categoryToDelete = null }) { Text("Cancel") } },
            title = { Text("Delete ${c.name}?") },
        )
    }
}

/**
 * Edit and delete only report the tap upward. The screen decides which sheet or dialog to show.
 */
@Composable
private fun CategoryCard(cat: Category, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            CategoryAvatar(icon = cat.icon, colorHex = cat.color, size = 36)
            Spacer(Modifier.width(12.dp))
            Text(
                cat.name,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "Delete") }
        }
    }
}

/**
 * Adds a category when [category] is null, otherwise edits it. addCategory takes no colour, so the
 * colour row shows only when editing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategorySheet(finance: FinanceViewModel, category: Category?, onClose: () -> Unit) {
    // The fields are seeded once from the category given at first composition. The sheet leaves
    // composition when it closes, so the next open seeds them again.
    var name by remember { mutableStateOf(category?.name ?: "") }
    var type by remember { mutableStateOf(category?.type ?: "expense") }
    // When adding, the colour stays empty and is never sent, because addCategory takes no colour.
    var color by remember { mutableStateOf(category?.color ?: "") }

    SheetContent(if (category == null) "Add Category" else "Edit Category", onClose) {
        SheetField(name, { name = it }, "Category Name")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // One segment per entry of categoryTypes, so "expense" and "income" are the only types
            // this sheet can set.
            categoryTypes.forEachIndexed { i, (id, label) ->
                SegmentedButton(
                    selected = type == id,
                    onClick = { type = id },
                    shape = SegmentedButtonDefaults.itemShape(i, categoryTypes.size),
                    label = { Text(label) },
                )
            }
        }
        if (category != null) {
            Spacer(Modifier.height(12.dp))
            Text("Colour", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // Picking a swatch only changes local state. The new colour is saved when Save Changes
            // calls editCategory.
            ColorSwatches(selected = color, onSelect = { color = it })
        }
        Spacer(Modifier.height(16.dp))
        // Adding closes only when addCategory accepts, so a taken name keeps the sheet open with
        // the view model's message. editCategory has no refusal and always closes.
        Button(
            onClick = {
                if (category == null) {
                    // Name and type are passed trimmed; a false return keeps the sheet open.
                    if (finance.addCategory(name.trim(), type)) onClose()
                } else {
                    // The original category is passed along with the new values, so the view model
                    // receives both the old and the edited values.
                    finance.editCategory(category, name.trim(), type, color)
                    onClose()
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = name.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(if (category == null) "Add Category" else "Save Changes", fontWeight = FontWeight.SemiBold)
        }
    }
}
