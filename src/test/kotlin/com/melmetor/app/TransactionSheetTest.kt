/*
 * Covers the sheet that adds and edits transactions. Dashboard quick actions open it, openAndFill
 * types the title and amount, and save scrolls to Save and waits for the change to reach
 * finance.data. Balances are read back by account name after each step, so the tests check that
 * adding, editing and deleting move each balance by the right amount. Rows in the Transactions
 * list are reached through lunchMenu, the clickable node beside the "Lunch" text, which offers
 * Edit, Delete and View receipt.
 */
package com.melmetor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.network.ApiClient
import com.melmetor.app.util.Dates
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class TransactionSheetTest : AppTest() {
    /**
     * first throws if no account has that name.
     */
    private fun balance(name: String) = finance.data.value.accounts.first { it.name == name }.balance

    private fun addWallet() = onMain { finance.addAccount("Wallet", "cash", 1000.0, null, "wallet", "#10B981") }

    /** Opens the add sheet from a dashboard quick action and fills title and amount. */
    private fun openAndFill(action: String, title: String, amount: String) {
        rule.onNode(hasText(action) and hasClickAction()).performClick()
        rule.onNodeWithText("Title").performTextInput(title)
        rule.onNodeWithText("Amount").performTextInput(amount)
    }

    private fun save() {
        // Save sits below the fields, so it is scrolled into view before the click.
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * The clickable sibling of the "Lunch" text is that row's menu button. It must be the only
     * such node on screen.
     */
    private val lunchMenu = hasClickAction() and hasAnySibling(hasText("Lunch"))

    /** Opens the Transactions tab and changes the amount of "Lunch" through its row menu. */
    private fun editLunchAmount(amount: String) {
        rule.onNode(hasText("Transactions") and hasClickAction()).performClick()
        rule.onNode(lunchMenu).performClick()
        rule.onNodeWithText("Edit").performClick()
        // The field is cleared first, so the new digits replace the old amount instead of being
        // appended.
        rule.onNodeWithText("Amount").performTextClearance()
        rule.onNodeWithText("Amount").performTextInput(amount)
        save()
    }

    @Test
    fun quickActionsAddExpenseIncomeAndTransfer() {
        register()
        addWallet()
        // With no other account a transfer has nowhere to go; once there is one, it goes to it.
        openAndFill("Transfer", "Move", "100")
        // There is no second account to receive the transfer, so Save stays disabled.
        rule.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        onMain { finance.addAccount("Bank", "bank", 500.0, null, "bank", "#3B82F6") }
        save()
        openAndFill("Expense", "Lunch", "200")
        save()
        openAndFill("Income", "Grocery refund", "300")
        rule.onNodeWithText("Account").performScrollTo().performClick()
        // The option label starts with "Bank (" and goes on with more text, so a substring match
        // is used.
        rule.onNodeWithText("Bank (", substring = true).performClick()
        save()
        // Wallet: 1000 − 100 (transfer) − 200 (lunch) = 700. Bank: 500 + 100 (transfer) + 300
        // (refund) = 900.
        assertEquals(700.0, balance("Wallet"), 0.001)
        assertEquals(900.0, balance("Bank"), 0.001)
        val txs = finance.data.value.transactions
        // The transactions list is expected in the order the entries were saved.
        assertEquals(listOf("transfer", "expense", "income"), txs.map { it.type })
        // The category comes from the title's keyword when none is picked, and only from one of the
        // sheet's type: an expense keyword on an income leaves the first income category.
        assertEquals(listOf("cat_food", "cat_salary"), txs.drop(1).map { it.categoryId })
    }

    @Test
    fun editAndDeleteFromTransactionsReverseTheEffect() {
        register()
        addWallet()
        val wallet = finance.data.value.accounts.single().id
        onMain { finance.addTransaction("Lunch", 200.0, "expense", "cat_food", wallet, Dates.todayIso(), "12:00") }
        editLunchAmount("300")
        // The old 200 is put back before the new 300 is taken, so 1000 − 300 = 700 rather than
        // 500.
        assertEquals(700.0, balance("Wallet"), 0.001)
        assertEquals(300.0, finance.data.value.transactions.single().amount, 0.001)

        rule.onNode(lunchMenu).performClick()
        // This "Delete" is the row menu entry. It opens the confirm dialog, whose own "Delete" is
        // clicked next.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete transaction?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        // Deleting refunds the 300, so Wallet is back at 1000.
        assertEquals(1000.0, balance("Wallet"), 0.001)
        assertTrue(finance.data.value.transactions.isEmpty())
    }

    @Test
    fun aPickedReceiptIsSavedKeptOnEditAndShown() {
        register()
        addWallet()
        val image = File(rule.activity.cacheDir, "receipt.png")
        // Writes a 4×4 PNG to the cache so the picked file has known bytes.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openAndFill("Expense", "Lunch", "200")
        rule.onNodeWithText("Attach receipt").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // Answers the picker launched by Attach receipt with the image's file Uri, as if the user
        // had chosen it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.onNodeWithText("Receipt attached").assertExists()
        save()
        editLunchAmount("300")
        val saved = finance.data.value.transactions.single()
        assertEquals(300.0, saved.amount, 0.001)
        // The receipt is stored as base64 after ";base64,". Decoding it gives back the exact file
        // bytes, even after the edit.
        assertArrayEquals(image.readBytes(), Base64.decode(saved.attachmentUri!!.substringAfter(";base64,"), Base64.DEFAULT))

        rule.onNode(lunchMenu).performClick()
        rule.onNodeWithText("View receipt").performClick()
        // View receipt opens the image, described as "Receipt".
        rule.onNodeWithContentDescription("Receipt").assertExists()
    }

    @Test
    fun sameTitleAndAmountTodayIsFlagged() {
        register()
        addWallet()
        val wallet = finance.data.value.accounts.single().id
        onMain { finance.addTransaction("Lunch", 200.0, "expense", "cat_food", wallet, Dates.todayIso(), "12:00") }
        openAndFill("Expense", "Lunch", "150")
        // Same title but a different amount is not flagged.
        rule.onNodeWithText("Possible duplicate", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Amount").performTextClearance()
        rule.onNodeWithText("Amount").performTextInput("200")
        // Same title and same amount on the same day shows the warning.
        rule.onNodeWithText("Possible duplicate", substring = true).assertExists()
    }

    @Test
    fun pendingUserGetsTheApprovalMessageAndTheSheetStaysOpen() {
        // The first registered account is made ahead of time, so the user from register() is
        // expected to be pending.
        kotlinx.coroutines.runBlocking { ApiClient.register("Admin", "0100", "pw") }
        register()
        openAndFill("Expense", "Lunch", "200")
        save()
        assertTrue(lastToast()!!.contains("pending admin approval"))
        // The sheet's title is still on screen, so the sheet stayed open after the refusal.
        rule.onNodeWithText("Add Transaction").assertExists()
        assertTrue(finance.data.value.transactions.isEmpty())
    }
}
