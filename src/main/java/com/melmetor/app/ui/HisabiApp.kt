/*
 * Sets up the app's root screen and ties sign-in, the finance data and navigation together.
 * Sign-in state picks the first screen. When sign-in succeeds, the finance model gets the user and
 * the back stack is reset so only home remains. Finance errors appear as toasts, and a lifecycle
 * observer sends the app back to home after a long time in the background. Every feature route
 * shares one finance model and closes itself with popBackStack, and logging out always clears the
 * stack down to auth.
 */
package com.melmetor.app.ui

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melmetor.app.state.AuthViewModel
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.accounts.AccountsScreen
import com.melmetor.app.ui.admin.AdminScreen
import com.melmetor.app.ui.audit.AuditLogsScreen
import com.melmetor.app.ui.auth.AuthScreen
import com.melmetor.app.ui.budgets.BudgetsGoalsScreen
import com.melmetor.app.ui.categories.CategoriesScreen
import com.melmetor.app.ui.contacts.ContactsScreen
import com.melmetor.app.ui.debts.DebtsDuesScreen
import com.melmetor.app.ui.home.HomeShell
import com.melmetor.app.ui.installments.InstallmentsRecurringScreen
import com.melmetor.app.ui.notifications.NotificationsScreen
import com.melmetor.app.ui.settings.SettingsScreen

@Composable
fun HisabiApp(authViewModel: AuthViewModel = viewModel(), financeViewModel: FinanceViewModel = viewModel()) {
    val navController = rememberNavController()
    val authState by authViewModel.state.collectAsState()
    val financeError by financeViewModel.error.collectAsState()
    val context = LocalContext.current

    // Every message the finance model sets, such as a rejected action, is shown once and cleared.
    LaunchedEffect(financeError) {
        // The effect is keyed on financeError, so setting it back to null reruns the effect with
        // nothing to show; a later identical message still changes the key and is shown again.
        financeError?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); financeViewModel.clearError() }
    }

    // Once signed in, hand the user to the finance model and clear the back stack into home.
    LaunchedEffect(authState.isAuthenticated) {
        if (authState.isAuthenticated) {
            // The user is handed over before navigating, so home opens with the finance model
            // already holding that user.
            financeViewModel.setUserSnapshot(authState.user)
            navController.navigate("home") {
                // popUpTo(0) with inclusive removes every entry, the start route included, so Back
                // from home leaves the app instead of returning to auth.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Back in the foreground after autoLockMinutes or more away with PIN lock on, home opens
    // afresh, whichever screen was left, so it asks for the PIN before showing any data.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // This starts as null, so the first ON_START, before any stop, cannot trigger the lock.
        var stoppedAt: Long? = null
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stoppedAt = SystemClock.elapsedRealtime()
            // elapsedRealtime keeps counting while the device sleeps, so time with the screen off
            // counts as time away.
            val away = stoppedAt?.let { SystemClock.elapsedRealtime() - it }
            // Settings are read when each event arrives, so a changed timeout or PIN switch
            // applies without registering the observer again.
            val settings = financeViewModel.settings
            // For example, with autoLockMinutes 5 the limit is 300000 ms, so 299999 ms away leaves
            // the screen as it was; with 0, any stop followed by a start resets to home.
            if (event == Lifecycle.Event.ON_START && away != null && away >= settings.autoLockMinutes * 60_000L &&
                settings.pinLockEnabled && authViewModel.state.value.isAuthenticated) {
                navController.navigate("home") { popUpTo(0) { inclusive = true } }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from calling into this navController after the
        // composition is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Sign-in state is read when this composes, so a user who is already signed in opens straight
    // on home.
    val start = if (authState.isAuthenticated) "home" else "auth"

    NavHost(navController = navController, startDestination = start) {
        composable("auth") {
            AuthScreen(viewModel = authViewModel) {
                navController.navigate("home") { popUpTo(0) { inclusive = true } }
            }
        }
        composable("home") {
            // After logout the stack is cleared into auth, so Back cannot bring back screens that
            // show finance data.
            HomeShell(
                navController = navController,
                finance = financeViewModel,
                onLogout = {
                    authViewModel.logout()
                    navController.navigate("auth") { popUpTo(0) { inclusive = true } }
                }
            )
        }
        // Feature screens are pushed on top of home, so popBackStack on back returns to the screen
        // that opened them.
        composable("accounts") {
            AccountsScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("budgets") {
            BudgetsGoalsScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("debts") {
            DebtsDuesScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("contacts") {
            ContactsScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("installments") {
            InstallmentsRecurringScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("categories") {
            CategoriesScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("settings") {
            SettingsScreen(
                finance = financeViewModel,
                authViewModel = authViewModel,
                onBack = { navController.popBackStack() },
                onLogout = {
                    authViewModel.logout()
                    navController.navigate("auth") { popUpTo(0) { inclusive = true } }
                },
                onOpenAdmin = { navController.navigate("admin") },
                onOpenAudit = { navController.navigate("audit") }
            )
        }
        composable("notifications") {
            NotificationsScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("admin") {
            AdminScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
        composable("audit") {
            AuditLogsScreen(finance = financeViewModel, onBack = { navController.popBackStack() })
        }
    }
}
