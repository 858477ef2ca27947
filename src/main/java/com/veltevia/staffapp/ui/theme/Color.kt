package com.veltevia.staffapp.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF1E3A8A)
val Secondary = Color(0xFF0EA5E9)
val OnPrimary = Color(0xFFFFFFFF)
val Background = Color(0xFFF5F7FB)
val Surface = Color(0xFFFFFFFF)
val StatusPresent = Color(0xFF16A34A)
val StatusLate = Color(0xFFF59E0B)
val StatusAbsent = Color(0xFFDC2626)

// The screens name the same colours in lower camel case too.
@get:JvmName("primaryLower") val primary = Primary
@get:JvmName("secondaryLower") val secondary = Secondary
@get:JvmName("onPrimaryLower") val onPrimary = OnPrimary
@get:JvmName("statusPresentLower") val statusPresent = StatusPresent
@get:JvmName("statusLateLower") val statusLate = StatusLate
@get:JvmName("statusAbsentLower") val statusAbsent = StatusAbsent
