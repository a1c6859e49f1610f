/*
 * Drives the Categories and Contacts screens of the More tab through the UI after registering with
 * AppTest's helpers, then checks the results both on screen and in FinanceViewModel's data. Each
 * test adds records through a sheet, expects a duplicate name to be refused with a Toast, and acts
 * on a row found by scrolling the list. It then asserts the resulting category or contact list.
 * refusedWith expects the refused sheet to still be open, because it closes that sheet afterwards.
 */
package com.melmetor.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CategoriesContactsTest : AppTest() {
    /**
     * Requires the latest Toast to match exactly, then taps Close to dismiss the sheet the refused
     * add left open, so the next add starts again from the screen's Add button.
     */
    private fun refusedWith(msg: String) {
        assertEquals(msg, lastToast())
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForIdle()
    }

    /**
     * Scrolls the list until a row with [name] is reached, then clicks the icon described as
     * [action] whose sibling carries that text, so a row off screen is brought into view first.
     */
    private fun rowAction(action: String, name: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        rule.onNode(hasContentDescription(action) and hasAnySibling(hasText(name))).performClick()
    }

    @Test
    fun categoriesAreAddedEditedAndDeleted() {
        register()
        openMore("Categories")
        fun add(name: String, type: String) {
            rule.onNodeWithContentDescription("Add").performClick()
            rule.onNodeWithText("Category Name").performTextInput(name)
            rule.onNodeWithText(type).performClick()
            rule.onNode(hasText("Add Category") and hasClickAction()).performClick()
            rule.waitForIdle()
        }
        add("Pets", "Expense")
        // A taken name is refused within its type only.
        add("pets", "Expense")
        // The clash ignores case: "pets" is refused because "Pets" already exists as an expense
        // category.
        refusedWith("A expense category named \"pets\" already exists.")
        // The same name under Income is accepted, so the assertion below expects one Pets of each
        // type.
        add("Pets", "Income")
        val cats = { finance.data.value.categories }
        assertEquals(setOf("expense", "income"), cats().filter { it.name == "Pets" }.map { it.type }.toSet())

        // Groceries is present right after registering. The checks below find it by the id
        // cat_groceries, so editing must keep the id while the name, type and colour change.
        rowAction("Edit", "Groceries")
        rule.onNodeWithText("Category Name").performTextClearance()
        rule.onNodeWithText("Category Name").performTextInput("Market")
        rule.onNodeWithText("Income").performClick()
        // The colour swatch is found by its hex content description.
        rule.onNodeWithContentDescription("#EF4444").performClick()
        rule.onNodeWithText("Save Changes").performClick()
        rule.waitForIdle()
        val edited = cats().first { it.id == "cat_groceries" }
        assertEquals(Triple("Market", "income", "#EF4444"), Triple(edited.name, edited.type, edited.color))
        rule.onNodeWithText("Groceries").assertDoesNotExist()

        // The row is now found by its new name. The following click on Delete is the confirmation
        // inside the dialog.
        rowAction("Delete", "Market")
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertTrue(cats().none { it.id == "cat_groceries" })
        rule.onNodeWithText("Market").assertDoesNotExist()
    }

    @Test
    fun contactsAreAddedDuplicatesRefusedAndDeleted() {
        register()
        openMore("Contacts")
        fun add(name: String, phone: String) {
            rule.onNodeWithContentDescription("Add").performClick()
            rule.onNodeWithText("Name").performTextInput(name)
            rule.onNodeWithText("Phone (optional)").performTextInput(phone)
            rule.onNodeWithText("Relationship").performTextInput("Friend")
            rule.onNode(hasText("Add Contact") and hasClickAction()).performClick()
            rule.waitForIdle()
        }
        add("Rahim", "0171")
        add("Karim", "0181")
        // The same name in lower case is refused, and the contacts keep the order they were added
        // in.
        add("rahim", "0171")
        refusedWith("A contact named \"rahim\" already exists.")
        assertEquals(listOf("Rahim", "Karim"), finance.data.value.contacts.map { it.name })

        // An unpaid debt naming Rahim counts as an open record.
        val rahim = finance.data.value.contacts.first().id
        // Runs on the main thread, passing the contact's id as the last argument so that the debt
        // is tied to Rahim. The screen then shows his open-record count.
        onMain { finance.addDebt("Rahim", "0171", 50.0, 0.0, "2025-01-01", "2025-02-01", null, null, rahim) }
        waitForText("1 open record")

        // Karim has no records, so his delete goes through and only Rahim remains.
        rowAction("Delete", "Karim")
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Karim").assertDoesNotExist()
        assertEquals(listOf("Rahim"), finance.data.value.contacts.map { it.name })
    }
}
