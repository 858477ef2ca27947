/*
 * Builds the app's Compose navigation graph: one NavHost maps route strings to screens, and each
 * screen gets callbacks that push, pop or clear the back stack. The start route comes from the
 * login flag. Two effects run beside the graph: one listens for session expiry and resets to
 * login, and the other opens punch verification when a punch destination is requested while logged
 * in. The TokenManager is handed on to the login, dashboard and profile screens.
 */
package com.veltevia.staffapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.veltevia.staffapp.data.local.TokenManager
import com.veltevia.staffapp.ui.screens.attendance.AttendanceScreen
import com.veltevia.staffapp.ui.screens.dashboard.DashboardScreen
import com.veltevia.staffapp.ui.screens.insurance.InsuranceScreen
import com.veltevia.staffapp.ui.screens.loan.LoanScreen
import com.veltevia.staffapp.ui.screens.login.LoginScreen
import com.veltevia.staffapp.ui.screens.notifications.NotificationScreen
import com.veltevia.staffapp.ui.screens.payroll.PayrollScreen
import com.veltevia.staffapp.ui.screens.profile.ProfileScreen
import com.veltevia.staffapp.ui.screens.punchin.PunchInScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

@Composable
fun AppNavigation(
    tokenManager: TokenManager,
    isLoggedIn: Boolean,
    startDestination: String? = null,
    sessionExpired: Flow<Unit> = emptyFlow()
) {
    val navController = rememberNavController()
    // True starts at dashboard and false starts at login.
    val initialRoute = if (isLoggedIn) "dashboard" else "login"

    // Navigate to login when session expires
    LaunchedEffect(sessionExpired) {
        sessionExpired.collect {
            navController.navigate("login") {
                // popUpTo(0) with inclusive empties the whole back stack, so Back cannot return to
                // a screen from the expired session.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Open punch verification when a punch destination was requested
    LaunchedEffect(startDestination, isLoggedIn) {
        // The effect re-runs when either key changes. For example, "punch_in" requested while
        // logged out does nothing until isLoggedIn becomes true, and then it navigates. Null or
        // any other value is ignored, and the punch screen is stacked over the start route.
        if (isLoggedIn) {
            when (startDestination) {
                "punch_in"  -> navController.navigate(Routes.punchVerification("in"))
                "punch_out" -> navController.navigate(Routes.punchVerification("out"))
            }
        }
    }

    NavHost(navController = navController, startDestination = initialRoute) {

        composable("login") {
            LoginScreen(
                tokenManager = tokenManager,
                onLoginSuccess = {
                    navController.navigate("dashboard") {
                        // Removing login from the stack makes Back from the dashboard leave the
                        // app instead of showing the login form again.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        composable("dashboard") {
            // onNavigate passes the route string unchanged, so it must match a route declared in
            // this graph; navigate throws for an unknown route.
            DashboardScreen(
                onNavigate = { navController.navigate(it) },
                onPunchIn  = { navController.navigate(Routes.punchVerification("in")) },
                onPunchOut = { navController.navigate(Routes.punchVerification("out")) },
                onLogout   = {
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                },
                tokenManager = tokenManager,
            )
        }

        // A missing mode argument becomes an empty string passed to PunchInScreen.
        composable("punch/{mode}") { back ->
            val mode = back.arguments?.getString("mode") ?: ""
            // Success and back both pop, returning to whichever screen opened verification.
            PunchInScreen(
                mode      = mode,
                onSuccess = { navController.popBackStack() },
                onBack    = { navController.popBackStack() },
            )
        }

        composable("attendance") {
            AttendanceScreen(
                onNavigate = { navController.navigate(it) },
                onBack     = { navController.popBackStack() },
            )
        }

        composable("profile") {
            ProfileScreen(
                onBack     = { navController.popBackStack() },
                onLogout   = {
                    navController.navigate("login") {
                        // Logging out from the profile clears the whole stack, just as logging out
                        // from the dashboard does.
                        popUpTo(0) { inclusive = true }
                    }
                },
                tokenManager = tokenManager,
            )
        }

        composable("notifications") {
            NotificationScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("payroll") {
            PayrollScreen(
                onNavigate = { navController.navigate(it) },
                onBack     = { navController.popBackStack() },
            )
        }

        composable("loan") {
            LoanScreen(
                onNavigate = { navController.navigate(it) },
                onBack     = { navController.popBackStack() },
            )
        }

        composable("insurance") {
            InsuranceScreen(
                onNavigate = { navController.navigate(it) },
                onBack     = { navController.popBackStack() },
            )
        }
    }
}
