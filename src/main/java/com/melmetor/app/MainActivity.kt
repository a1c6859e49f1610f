package com.melmetor.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.HisabiApp
import com.melmetor.app.ui.theme.HisabiTheme

// A FragmentActivity, because PinLockScreen builds a BiometricPrompt only on one.
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The same FinanceViewModel that HisabiApp gets, so the accent chosen in Settings shows.
            HisabiTheme(accent = viewModel<FinanceViewModel>().data.collectAsState().value.settings.colorAccent) {
                // The explicit import makes this the ui composable, not the Application class of
                // this package.
                HisabiApp()
            }
        }
    }
}
