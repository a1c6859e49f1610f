/*
 * Tests the voice-entry sheet and the AI coach. A speech result is fed in through Robolectric's
 * speech recognizer shadow, then parsed, previewed and saved into the Wallet. The coach's reply is
 * checked against the figures held in the app. The last test stops the backend and checks that
 * both features end in an error toast with their buttons enabled again.
 */
package com.melmetor.app

import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.util.Dates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class VoiceCoachTest : AppTest() {
    /**
     * Every test starts with one Wallet account holding 1000.
     */
    private fun signedInWithWallet() {
        register()
        onMain { finance.addAccount("Wallet", "cash", 1000.0, null, "wallet", "#10B981") }
    }

    private fun openCoachAndAsk(question: String) {
        rule.onNode(hasText("AI Coach") and hasClickAction()).performClick()
        rule.onNodeWithText("Ask your coach").performTextInput(question)
        rule.onNodeWithText("Ask").performClick()
    }

    @Test
    fun spokenEntryIsParsedPreviewedAndSaved() {
        signedInWithWallet()
        rule.onNodeWithContentDescription("Voice input").performClick()
        rule.onNodeWithContentDescription("Record").performClick()
        // Recognizer results are delivered as a list of strings under RESULTS_RECOGNITION.
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Spent 500 on lunch"))
        }
        // Delivers the result on the main thread to the recognizer created by the Record tap.
        onMain { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results) }
        rule.onNodeWithText("Parse & Preview").performClick()
        waitForText("Preview")
        rule.onNodeWithText("Amount: \$ 500").assertExists()
        rule.onNodeWithText("Type: Expense").assertExists()
        rule.onNodeWithText("Category: Food & Dining").assertExists()
        rule.onNodeWithText("Confirm & Save").performScrollTo().performClick()
        rule.waitForIdle()
        val tx = finance.data.value.transactions.single()
        assertEquals(500.0, tx.amount, 0.001)
        assertEquals("cat_food", tx.categoryId)
        // One expense of 500 leaves the 1000 Wallet at 500.
        assertEquals(500.0, finance.data.value.accounts.single().balance, 0.001)
    }

    @Test
    fun coachRepliesFromTheFiguresSent() {
        signedInWithWallet()
        val wallet = finance.data.value.accounts.single().id
        onMain {
            finance.addTransaction("Salary", 3000.0, "income", "cat_salary", wallet, Dates.todayIso(), "09:00")
            finance.addTransaction("Rent", 1200.0, "expense", "cat_rent", wallet, Dates.todayIso(), "10:00")
        }
        openCoachAndAsk("Can I afford a bike?")
        waitForText("You asked", substring = true)
        // The reply quotes 3000 in and 1200 out, so 3000 − 1200 = 1,800.00, with two decimals.
        rule.onNodeWithText("earned 3,000.00 and spent 1,200.00, leaving 1,800.00", substring = true).assertExists()
        // The button is enabled again once the answer has arrived.
        rule.onNodeWithText("Ask").assertIsEnabled()
    }

    @Test
    fun withTheBackendStoppedParseAndAskShowTheError() {
        signedInWithWallet()
        server.backend.stop()
        rule.onNodeWithContentDescription("Voice input").performClick()
        // The text is typed into the Transcript field instead of being recorded.
        rule.onNodeWithText("Transcript").performTextInput("Spent 500 on lunch")
        rule.onNodeWithText("Parse & Preview").performClick()
        // The button's label is back, so the failed parse has ended.
        waitForText("Parse & Preview")
        assertEquals("Could not parse your voice input.", lastToast())
        rule.onNodeWithText("Parse & Preview").assertIsEnabled()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForIdle()

        openCoachAndAsk("Can I afford a bike?")
        // askAdvisor never answers on failure; the error alone brings the Ask button back.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ask") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Could not reach the AI coach.", lastToast())
    }
}
