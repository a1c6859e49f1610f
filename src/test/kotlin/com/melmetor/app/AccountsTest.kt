/*
 * These tests drive the Accounts screen through the inherited compose rule, mixing taps in the UI
 * with direct view model calls inside onMain. They then check both the stored data in finance.data
 * and the money text the screen shows. Every test signs in first with register. Helpers fill the
 * add-account sheet and choose items from dropdown popups. The cases cover totals as accounts are
 * added, refusal of a name that differs only in case, a transfer between accounts, and deleting an
 * account together with the transactions that touch it.
 */
package com.melmetor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountsTest : AppTest() {
    /**
     * first throws if no account has that name.
     */
    private fun balanceOf(name: String) = finance.data.value.accounts.first { it.name == name }.balance

    /** Signs in, prepares a cash and a bank account through the view model and opens Accounts. */
    private fun openWithTwoAccounts() {
        register()
        onMain {
            // Adding through the view model gives the UI tests known balances of 500 and 1000
            // without going through the sheet.
            finance.addAccount("Pocket", "cash", 500.0, null, "cash", "#10B981")
            finance.addAccount("City Bank", "bank", 1000.0, "1234", "bank", "#3B82F6")
        }
        openMore("Accounts")
    }

    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performClick()
        // An option's text can also appear on the screen behind the menu, so the match is limited
        // to nodes inside a popup.
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun addThroughSheet(name: String, type: String, balance: String) {
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Account Name").performTextInput(name)
        pick("Type", type)
        rule.onNodeWithText("Opening Balance").performTextInput(balance)
        // hasClickAction narrows the match to the button among nodes showing this text.
        rule.onNode(hasText("Add Account") and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    @Test
    fun addingAccountsMovesTotalsAndATakenNameIsRefused() {
        register()
        openMore("Accounts")
        rule.onNodeWithText("No Accounts Yet").assertExists()

        addThroughSheet("Pocket", "Cash", "500")
        waitForText("Net Worth")
        assertEquals(500.0, finance.totalAssets, 0.0)
        addThroughSheet("City Bank", "Bank", "1000")
        // 500 plus 1000, shown with the "$" symbol and a thousands separator.
        waitForText("$ 1,500")
        assertEquals(1500.0, finance.netWorth, 0.0)
        assertEquals(500.0, finance.cashInHand, 0.0)
        assertEquals(1000.0, finance.bankBalance, 0.0)
        // What a card owes takes from the net worth.
        addThroughSheet("Visa", "Credit Card", "0")
        // accounts.last() is the card just added, so the 200 expense lowers the net worth from
        // 1500 to 1300.
        onMain { finance.addTransaction("Shoes", 200.0, "expense", "cat_shopping", finance.data.value.accounts.last().id, "2025-01-01", "10:00") }
        waitForText("$ 1,300")
        assertEquals(1300.0, finance.netWorth, 0.0)

        // Names are compared ignoring case; the sheet stays open with the message shown.
        addThroughSheet("pocket", "Wallet", "5")
        // The message quotes the name as typed, lower case.
        assertEquals("An account named \"pocket\" already exists.", lastToast())
        rule.onNodeWithText("Account Name").assertExists()
        // Still three accounts: Pocket, City Bank and Visa.
        assertEquals(3, finance.data.value.accounts.size)
    }

    @Test
    fun transferMovesMoneyBetweenAccounts() {
        openWithTwoAccounts()
        rule.onNodeWithContentDescription("Transfer").performClick()
        pick("From", "Pocket")
        pick("To", "City Bank")
        rule.onNodeWithText("Amount").performTextInput("200")
        rule.onNode(hasText("Transfer") and hasClickAction()).performClick()
        // 200 moves from Pocket (500 to 300) to City Bank (1000 to 1200), and total assets stay at
        // 1500.
        waitForText("$ 1,200")
        assertEquals(300.0, balanceOf("Pocket"), 0.0)
        assertEquals(1200.0, balanceOf("City Bank"), 0.0)
        assertEquals(1500.0, finance.totalAssets, 0.0)
    }

    @Test
    fun deletingAnAccountRemovesItAndItsTransactions() {
        openWithTwoAccounts()
        onMain {
            // Index 0 is Pocket and index 1 is City Bank, in the order they were added.
            finance.transferBetweenAccounts(finance.data.value.accounts[0].id, finance.data.value.accounts[1].id, 100.0)
            finance.addTransaction("Fees", 10.0, "expense", "cat_bills", finance.data.value.accounts[1].id, "2025-01-01", "10:00")
        }
        rule.onNode(hasContentDescription("Delete") and hasAnySibling(hasText("Pocket"))).performClick()
        rule.onNodeWithText("Delete Pocket?").assertExists()
        // onNodeWithText matches the whole text by default, so the dialog title "Delete Pocket?"
        // is not matched; only the confirm button is.
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()

        rule.onNodeWithText("Pocket").assertDoesNotExist()
        val data = finance.data.value
        assertEquals(listOf("City Bank"), data.accounts.map { it.name })
        // The transfer touched Pocket and goes with it; the bank's own expense stays.
        assertEquals(listOf("Fees"), data.transactions.map { it.title })
    }
}
