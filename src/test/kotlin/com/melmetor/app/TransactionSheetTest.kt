package com.melmetor.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.network.ApiClient
import com.melmetor.app.util.Dates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TransactionSheetTest : AppTest() {
    private fun balance(name: String) = finance.data.value.accounts.first { it.name == name }.balance

    private fun addWallet() = onMain { finance.addAccount("Wallet", "cash", 1000.0, null, "wallet", "#10B981") }

    /** Opens the add sheet from a dashboard quick action and fills title and amount. */
    private fun openAndFill(action: String, title: String, amount: String) {
        rule.onNode(hasText(action) and hasClickAction()).performClick()
        rule.onNodeWithText("Title").performTextInput(title)
        rule.onNodeWithText("Amount").performTextInput(amount)
    }

    private fun save() {
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun quickActionsAddExpenseIncomeAndTransfer() {
        register()
        addWallet()
        onMain { finance.addAccount("Bank", "bank", 500.0, null, "bank", "#3B82F6") }
        openAndFill("Expense", "Lunch", "200")
        save()
        openAndFill("Income", "Salary", "300")
        rule.onNodeWithText("Account").performScrollTo().performClick()
        rule.onNodeWithText("Bank (", substring = true).performClick()
        save()
        // From the first account to the first other one.
        openAndFill("Transfer", "Move", "100")
        save()
        assertEquals(700.0, balance("Wallet"), 0.001)
        assertEquals(900.0, balance("Bank"), 0.001)
        val txs = finance.data.value.transactions
        assertEquals(listOf("expense", "income", "transfer"), txs.map { it.type })
        // The category comes from the title's keyword when none is picked.
        assertEquals("cat_food", txs.first().categoryId)
    }

    @Test
    fun editAndDeleteFromTransactionsReverseTheEffect() {
        register()
        addWallet()
        val wallet = finance.data.value.accounts.single().id
        onMain { finance.addTransaction("Lunch", 200.0, "expense", "cat_food", wallet, Dates.todayIso(), "12:00") }
        rule.onNode(hasText("Transactions") and hasClickAction()).performClick()
        val rowMenu = hasClickAction() and hasAnySibling(hasText("Lunch"))

        rule.onNode(rowMenu).performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithText("Amount").performTextClearance()
        rule.onNodeWithText("Amount").performTextInput("300")
        save()
        assertEquals(700.0, balance("Wallet"), 0.001)
        assertEquals(300.0, finance.data.value.transactions.single().amount, 0.001)

        rule.onNode(rowMenu).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete transaction?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertEquals(1000.0, balance("Wallet"), 0.001)
        assertTrue(finance.data.value.transactions.isEmpty())
    }

    @Test
    fun sameTitleAndAmountTodayIsFlagged() {
        register()
        addWallet()
        val wallet = finance.data.value.accounts.single().id
        onMain { finance.addTransaction("Lunch", 200.0, "expense", "cat_food", wallet, Dates.todayIso(), "12:00") }
        openAndFill("Expense", "Lunch", "150")
        rule.onNodeWithText("Possible duplicate", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Amount").performTextClearance()
        rule.onNodeWithText("Amount").performTextInput("200")
        rule.onNodeWithText("Possible duplicate", substring = true).assertExists()
    }

    @Test
    fun pendingUserGetsTheApprovalMessageAndTheSheetStaysOpen() {
        kotlinx.coroutines.runBlocking { ApiClient.register("Admin", "0100", "pw") }
        register()
        openAndFill("Expense", "Lunch", "200")
        save()
        assertTrue(lastToast()!!.contains("pending admin approval"))
        rule.onNodeWithText("Add Transaction").assertExists()
        assertTrue(finance.data.value.transactions.isEmpty())
    }
}
