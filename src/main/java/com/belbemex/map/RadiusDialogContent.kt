/*
 * Shows a compact form for editing a zone radius in metres. The caller owns the text as a
 * MutableState, and the field writes to it directly. Only the save button turns that text into an
 * Int for onSave. Cancel calls onDismiss and leaves the state holding whatever was typed.
 */
package com.belbemex.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// CUSTOM RADIUS — compact input dialog
@Composable
fun CustomRadiusDialogContent(
    currentRadius: MutableState<String>,
    onDismiss: () -> Unit,
    onSave: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Радиус зоны места, м", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // An edit that adds a non-digit or goes past four characters is dropped whole, so typed
        // text stays digits only, up to 9999. On save, 9999 is clamped to 5000, and 0003 parses to
        // 3 and then becomes 5.
        OutlinedTextField(
            value = currentRadius.value,
            onValueChange = { v -> if (v.length <= 4 && v.all { it.isDigit() }) currentRadius.value = v },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Text("Один на все задачи этого места", color = Sub, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights of 1f split the row width evenly between the two buttons.
            Button(onDismiss, Modifier.weight(1f), content = { Text("Отмена") })
            Button(
                // Empty or invalid input falls back to 100 m, then clamped to 5..5000
                onClick = { onSave((currentRadius.value.toIntOrNull() ?: 100).coerceIn(5, 5000)) },
                modifier = Modifier.weight(1f), content = { Text("Сохранить") })
        }
    }
}
