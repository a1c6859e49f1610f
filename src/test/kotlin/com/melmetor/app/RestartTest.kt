/*
 * Launches MainActivity more than once with ActivityScenario against one backend from BackendRule,
 * using an empty compose rule so that each launch is attached separately. firstRun registers, adds
 * accounts until the server holds each one, then closes its scenario, and the test's next launch
 * checks what survives. Clearing the fintrack_prefs preferences between launches drops the local
 * data and session, so the last test must sign in again and the accounts must come from the
 * server.
 */
package com.melmetor.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.network.ApiClient
import com.melmetor.app.state.FinanceViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The app started a second time: a restart keeps the session and data, a new install pulls the cloud copy. */
@RunWith(AndroidJUnit4::class)
class RestartTest {
    private val server = BackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Registers, adds the accounts one by one, each once the last has reached the cloud, then closes the app. */
    private fun firstRun(vararg accounts: String = arrayOf("Wallet")) {
        // use closes the scenario when the block ends, which finishes the first run before the
        // test's next launch.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Create an account").performClick()
            compose.onNodeWithText("Name").performTextInput("Asha")
            compose.onNodeWithText("Phone").performTextInput("0170000001")
            compose.onNodeWithText("Password").performTextInput("secret1")
            compose.onNodeWithText("Register").performClick()
            waitFor("Dashboard")
            accounts.forEachIndexed { i, name ->
                scenario.onActivity { ViewModelProvider(it)[FinanceViewModel::class.java].addAccount(name, "cash", 1000.0, null, "wallet", "#10B981") }
                // Polls until the server copy holds i + 1 accounts, so an account is added only
                // after the previous one has synced, which keeps the audit log's order fixed.
                compose.waitUntil(10_000) { runBlocking { ApiClient.pullSync() }.data?.accounts?.size == i + 1 }
            }
        }
    }

    private fun accountsShown() = compose.run {
        onNodeWithText("More").performClick()
        // Waits for the account count on the More screen; with firstRun's default a single Wallet
        // is expected.
        waitFor("1 accounts")
    }

    @Test
    fun restartRestoresTheSessionAndTheData() {
        firstRun()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Dashboard")
            accountsShown()
        }
    }

    @Test
    fun theWholeAuditLogComesBackAfterARestart() {
        firstRun("One", "Two", "Three")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var finance: FinanceViewModel
            scenario.onActivity { finance = ViewModelProvider(it)[FinanceViewModel::class.java] }
            // Waits for loading to end before reading auditLogs.
            compose.waitUntil(10_000) { !finance.loading.value }
            // Newest entry first: accounts added as One, Two, Three come back in reverse order.
            assertEquals(listOf("Three", "Two", "One").map { "Added account \"$it\"" }, finance.auditLogs.value.map { it.details })
        }
    }

    @Test
    fun aNewInstallPullsTheCloudCopyAfterSignIn() {
        firstRun()
        // commit writes synchronously, so the preferences are already empty when the next launch
        // starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fintrack_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Phone").performTextInput("0170000001")
            compose.onNodeWithText("Password").performTextInput("secret1")
            compose.onNodeWithText("Sign in").performClick()
            waitFor("Dashboard")
            accountsShown()
            // The only account, pulled from the server, is the Wallet added in firstRun.
            scenario.onActivity { assertEquals("Wallet", ViewModelProvider(it)[FinanceViewModel::class.java].data.value.accounts.single().name) }
        }
    }
}
