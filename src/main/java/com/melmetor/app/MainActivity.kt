package com.melmetor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.melmetor.app.ui.HisabiApp
import com.melmetor.app.ui.theme.HisabiTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HisabiTheme {
                // The explicit import makes this the ui composable, not the Application class of
                // this package.
                HisabiApp()
            }
        }
    }
}
