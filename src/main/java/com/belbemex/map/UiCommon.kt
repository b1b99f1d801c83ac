package com.belbemex.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Вторичный текст и текст ошибки.
val Sub = Color(0xFF6A7A8A)
val DangerTxt = Color(0xFFFF8A80)

/** Дни недели через запятую, с понедельника (1) по воскресенье (7). */
fun daysLabel(days: Set<Int>): String =
    days.filter { it in 1..7 }.sorted().joinToString(", ") { listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[it - 1] }

/** Кнопка-день: выбранная — синяя, иначе серая. */
@Composable
fun DayChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .background(if (selected) Color(0xFF4A90E2) else Color(0xFF3A4450), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    )
}
