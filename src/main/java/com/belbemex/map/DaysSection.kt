/*
 * Renders a weekday picker of seven chips numbered 1 to 7, a summary line and a done button that
 * hides the section by clearing the shared showDays flag. Selection is not held here: each tap
 * reports a new set through onDays, so the caller must pass it back as days.
 */
package com.belbemex.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.DaysSection(days: Set<Int>, onDays: (Set<Int>) -> Unit, showDays: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp)) {
        Text("Дни действия", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (i in 1..7) {
                // Weekday i maps to list index i - 1, so 1 gets the first label and 7 the last.
                val label = listOf("Пн","Вт","Ср","Чт","Пт","Сб","Вс")[i - 1]
                // Tapping a chip toggles that weekday in the selection
                DayChip(label = label, selected = days.contains(i)) {
                    // Builds a new set without changing days; for example, {1, 3} with 3 tapped
                    // gives {1}.
                    onDays(if (days.contains(i)) days - i else days + i)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // An empty set skips daysLabel and shows the fixed every-day text.
        Text(if (days.isEmpty()) "каждый день" else daysLabel(days), color = Sub, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // Only clears showDays; days were already reported on each tap, so nothing is saved here.
        Button(onClick = { showDays.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Готово") }
    }
}
