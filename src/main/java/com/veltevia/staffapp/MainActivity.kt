package com.veltevia.staffapp

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.ui.navigation.AppNavigation
import com.veltevia.staffapp.ui.theme.StaffAppTheme

class MainActivity : ComponentActivity() {

    companion object {
        /** Intent extra naming a screen to open once logged in: "punch_in" or "punch_out". */
        const val EXTRA_DESTINATION = "destination"
    }

    private var destination by mutableStateOf<String?>(null)

    // Without it, Android 13 and later drop the app's notifications; the answer needs no handling here.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tokenManager = (application as VelteVia).tokenManager
        destination = intent.getStringExtra(EXTRA_DESTINATION)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            StaffAppTheme {
                val isLoggedIn by tokenManager.isLoggedIn.collectAsState(initial = null)
                isLoggedIn?.let {
                    AppNavigation(tokenManager, it, destination, RetrofitClient.sessionExpired)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        destination = intent.getStringExtra(EXTRA_DESTINATION)
    }
}
