package com.melmetor.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.melmetor.app.network.ApiClient
import com.melmetor.app.state.FinanceViewModel
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import stubs.BackendStub

/** Starts the backend stand-in for one test, points ApiClient at it and drops any token left over. */
class BackendRule : ExternalResource() {
    lateinit var backend: BackendStub
    override fun before() {
        backend = BackendStub.start()
        System.setProperty("melmetor.api.url", backend.url)
        ApiClient.token = null
    }
    override fun after() = backend.stop()
}

/** Drives MainActivity as Android starts it, against a fresh backend stand-in. */
abstract class AppTest {
    val server = BackendRule()
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(rule)

    /** The FinanceViewModel the activity's screens share. */
    val finance: FinanceViewModel get() = ViewModelProvider(rule.activity)[FinanceViewModel::class.java]

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
        rule.waitUntil(timeoutMillis) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Registers through the sign-in screen and waits for home. The first account is an approved admin. */
    fun register(name: String = "Asha", phone: String = "0170000001", password: String = "secret1") {
        rule.onNodeWithText("Create an account").performClick()
        rule.onNodeWithText("Name").performTextInput(name)
        rule.onNodeWithText("Phone").performTextInput(phone)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Register").performClick()
        waitForText("Dashboard")
    }

    /** Opens an entry of the More tab, e.g. "Accounts". */
    fun openMore(entry: String) {
        rule.onNode(hasText("More") and hasClickAction()).performClick()
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
    }

    /** The newest Toast, once the UI has settled (HisabiApp shows the view model's errors from an effect). */
    fun lastToast(): String? { rule.waitForIdle(); return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }

    /** Runs [block] on the main thread, where the view models expect to be called. */
    fun <T> onMain(block: () -> T): T { var r: T? = null; rule.runOnUiThread { r = block() }; rule.waitForIdle(); @Suppress("UNCHECKED_CAST") return r as T }
}
