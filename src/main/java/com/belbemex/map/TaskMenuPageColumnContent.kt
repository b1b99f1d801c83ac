/*
 * Renders a small form with two hour fields and an OK button for choosing an hour range, reports
 * the range through onTime, then hides itself by setting showTime to false. The text of both
 * fields is kept in remembered state seeded from hourFrom and hourTo. Each recomposition re-parses
 * that text to decide whether OK is enabled and whether to show the ordering warning. The caller
 * owns showTime and the callback.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the task menu for picking the active hour range.
class TaskMenuPageColumnContent(
    private val onTime: (Int, Int) -> Unit,
    private val hourFrom: Int,
    private val hourTo: Int,
    private val showTime: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Время действия (0–24)", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // remember keeps the typed text across recompositions, so hourFrom and hourTo only
            // supply the starting text on first composition.
            var fromText by remember { mutableStateOf(hourFrom.toString()) }
            var toText by remember { mutableStateOf(hourTo.toString()) }
            val fOk = fromText.toIntOrNull()
            val tOk = toText.toIntOrNull()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    fromText, {
                        // Edits longer than two characters or containing non-digits are dropped,
                        // so the field holds either "" or a number from 0 to 99, and toIntOrNull
                        // returns null only for an empty field.
                        if (it.length <= 2 && it.all { c -> c.isDigit() }) fromText = it
                    },
                    Modifier.weight(1f), label = { Text("от") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    toText, {
                        if (it.length <= 2 && it.all { c -> c.isDigit() }) toText = it
                    },
                    Modifier.weight(1f), label = { Text("до") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            // OK is disabled when either field is empty or the end is not after the start, for
            // example 9 and 9.
            val bad = fOk == null || tOk == null || tOk <= fOk
            // The warning appears only when both numbers parse, so an empty field disables OK
            // without any message.
            if (fOk != null && tOk != null && tOk <= fOk) Text(
                "«до» должно быть больше «с»",
                color = DangerTxt,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
            Button(
                {
                    val f = fromText.toIntOrNull()
                    val t = toText.toIntOrNull()
                    // Repeats the check behind bad against the current text before reporting.
                    if (f != null && t != null && t > f) {
                        // Clamps each bound separately: entering 5 and 30 reports (5, 24), and
                        // entering 30 and 40 reports (23, 24).
                        onTime(f.coerceIn(0, 23), t.coerceIn(1, 24))
                        // The form is hidden only after a valid range has been reported.
                        showTime.value = false
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !bad,
                content = { Text("OK") }
            )
        }
    }
}
