package com.melmetor.app.ui.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.melmetor.app.state.ChartRange
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.analytics.AnalyticsScreen
import com.melmetor.app.ui.analytics.MoreScreen
import com.melmetor.app.ui.dashboard.DashboardScreen
import com.melmetor.app.ui.lock.PinLockScreen
import com.melmetor.app.ui.reports.ReportsScreen
import com.melmetor.app.ui.sheets.AiCoachSheet
import com.melmetor.app.ui.sheets.VoiceInputSheet
import com.melmetor.app.ui.theme.Background
import com.melmetor.app.ui.transactions.TransactionsScreen

/**
 * Private at top level, so only code in this file can create tab entries.
 */
private data class TabItem(val label: String, val icon: ImageVector, val selectedIcon: ImageVector)

private val tabs = listOf(
    TabItem("Dashboard", Icons.Outlined.Home, Icons.Filled.Home),
    TabItem("Transactions", Icons.Outlined.Receipt, Icons.Filled.Receipt),
    TabItem("Analytics", Icons.Outlined.BarChart, Icons.Filled.BarChart),
    TabItem("Reports", Icons.Outlined.Assessment, Icons.Filled.Assessment),
    TabItem("More", Icons.Outlined.Menu, Icons.Filled.Menu),
)

/**
 * Home: the bottom tabs, the voice entry button and the AI coach sheet. Loads the finance data once
 * and asks for the PIN first while PIN lock is on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeShell(navController: NavHostController, finance: FinanceViewModel, onLogout: () -> Unit) {
    val data by finance.data.collectAsState()
    val loading by finance.loading.collectAsState()
    val context = LocalContext.current
    var started by rememberSaveable { mutableStateOf(false) }
    var unlocked by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var range by rememberSaveable { mutableStateOf(ChartRange.MONTH) }
    var showVoice by rememberSaveable { mutableStateOf(false) }
    var showCoach by rememberSaveable { mutableStateOf(false) }

    // Local data first, then the cloud copy; reminders are refreshed once loading has finished.
    // The flow is read, not the composed value, which after a later sign-in predates load().
    LaunchedEffect(Unit) { if (!started) { started = true; finance.load() } }
    LaunchedEffect(loading) { if (!finance.loading.value) finance.refreshDueNotifications() }

    // The sheet opens either way, since a transcript can also be typed.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    val settings = data.settings
    if (settings.pinLockEnabled && !unlocked) {
        PinLockScreen(correctPin = settings.pinCode.orEmpty(), useBiometric = settings.biometricEnabled) { unlocked = true }
        return
    }

    Scaffold(
        containerColor = Background,
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, item ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(if (tab == i) item.selectedIcon else item.icon, null) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                showVoice = true
            }) {
                Icon(Icons.Filled.Mic, "Voice input")
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            when (tab) {
                0 -> DashboardScreen(
                    finance = finance,
                    range = range,
                    onRangeChange = { range = it },
                    onOpenCoach = { showCoach = true },
                    onOpenNotifications = { navController.navigate("notifications") },
                )
                1 -> TransactionsScreen(finance)
                2 -> AnalyticsScreen(finance)
                3 -> ReportsScreen(finance)
                else -> MoreScreen(finance) { route -> navController.navigate(route) }
            }
        }
    }

    if (showVoice) {
        ModalBottomSheet(onDismissRequest = { showVoice = false }) {
            VoiceInputSheet(finance) { showVoice = false }
        }
    }
    if (showCoach) {
        ModalBottomSheet(onDismissRequest = { showCoach = false }) {
            AiCoachSheet(finance) { showCoach = false }
        }
    }
}
