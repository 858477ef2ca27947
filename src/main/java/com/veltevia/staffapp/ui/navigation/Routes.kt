package com.veltevia.staffapp.ui.navigation

/**
 * All navigation route definitions for the StaffApp.
 * Each route represents a screen (or bottom nav destination) in the app.
 */
object Routes {
    const val LOGIN = "login"
    const val DASHBOARD = "dashboard"
    const val ATTENDANCE = "attendance"
    const val NOTIFICATIONS = "notifications"
    const val PROFILE = "profile"
    const val PAYROLL = "payroll"
    const val LOAN = "loan"
    const val INSURANCE = "insurance"
    /**
     * Template with a {mode} argument. Build real paths through punchVerification so the "punch/"
     * prefix stays in step.
     */
    const val PUNCH_VERIFICATION = "punch/{mode}"

    fun punchVerification(mode: String): String = "punch/$mode"
}
