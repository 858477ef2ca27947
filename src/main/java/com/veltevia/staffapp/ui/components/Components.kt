package com.veltevia.staffapp.ui.components

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltevia.staffapp.ui.theme.Primary
import com.veltevia.staffapp.ui.theme.StatusAbsent
import com.veltevia.staffapp.ui.theme.StatusLate
import com.veltevia.staffapp.ui.theme.StatusPresent
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/** The app's card: white, rounded, with padded column content. */
@Composable
fun DVRCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        action?.invoke()
    }
}

/** A coloured label for a status word: green for done or approved, amber for waiting, red for refused. */
@Composable
fun StatusChip(status: String, modifier: Modifier = Modifier) {
    val color = when (status.lowercase(Locale.ROOT)) {
        "approved", "present", "active", "paid", "completed", "closed", "verified", "success" -> StatusPresent
        "pending", "late", "half_day", "half day", "processing", "on_leave", "leave" -> StatusLate
        "rejected", "absent", "cancelled", "failed", "expired" -> StatusAbsent
        else -> Primary
    }
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = color.copy(alpha = 0.15f)) {
        Text(
            status.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) },
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/** Indian rupees with grouping and two decimals, e.g. ₹1,23,456.50. */
fun formatINR(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale("en", "IN")).format(amount)

/** Decimal hours as hours and minutes, e.g. 7.5 gives "07:30". */
fun formatToHHMM(hours: Double): String {
    val totalMinutes = Math.round(hours * 60)
    return String.format(Locale.ROOT, "%02d:%02d", totalMinutes / 60, totalMinutes % 60)
}

/** A banner for a FlashAlertState, coloured by its type; it dismisses itself after durationMs. */
@Composable
fun FlashAlert(flashState: FlashAlertState?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (flashState == null) return
    LaunchedEffect(flashState) {
        flashState.durationMs?.let {
            delay(it)
            onDismiss()
        }
    }
    val color = when (flashState.type) {
        FlashAlertType.SUCCESS -> StatusPresent
        FlashAlertType.ERROR -> StatusAbsent
        FlashAlertType.WARNING -> StatusLate
        FlashAlertType.INFO -> Primary
    }
    Text(
        flashState.message,
        color = Color.White,
        modifier = modifier
            .padding(16.dp)
            .fillMaxWidth()
            .background(color, RoundedCornerShape(12.dp))
            .clickable(onClick = onDismiss)
            .padding(16.dp),
    )
}

/** A read-only field showing a date; a tap calls onClick, which opens the picker. */
@Composable
fun DatePickerField(value: String, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        enabled = false,
        label = { Text(label) },
        trailingIcon = { Icon(Icons.Default.CalendarMonth, contentDescription = null) },
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}

/** Opens the platform date picker at initial (yyyy-MM-dd, today when null) and hands on yyyy-MM-dd. */
fun showDatePicker(context: Context, initial: String?, onPicked: (String) -> Unit) {
    val cal = Calendar.getInstance()
    initial?.split("-")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 3 }?.let { (y, m, d) -> cal.set(y, m - 1, d) }
    DatePickerDialog(context, { _, y, m, d ->
        onPicked(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d))
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
