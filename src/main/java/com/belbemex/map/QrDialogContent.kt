/*
 * Composable body of the QR dialog: a title and hint, then either the QR bitmap or a status line,
 * the code text when known, a distance hint and a close button. Both the status line and the code
 * line read code.value, so the caller's state decides which of them appear. Because that state is
 * read during composition, a change to it recomposes this content.
 */
package com.belbemex.map

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body of the "my QR code" dialog: the QR image (or a status line), the code itself and a close button.
@Composable
fun ColumnScope.QrDialogContent(bmp: Bitmap?, onDismiss: () -> Unit, code: MutableState<String>) {
    Column(modifier = Modifier
        .padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Мой QR-код", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Пусть друг отсканирует его — и увидит тебя на карте",
            color = Sub,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))

        // A non-null bitmap wins regardless of code, and is framed in a white rounded box with
        // 14dp padding on every side.
        if (bmp != null) {
            Box(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The image is drawn at a fixed 300dp square whatever the bitmap's pixel size, and
                // Image scales it to fit.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "QR-код",
                    modifier = Modifier.size(300.dp)
                )
            }
        } else {
            // With no bitmap, an empty code means the code is still being fetched, while a
            // non-empty one means encoding failed. For example, code "" gives "получаю код…", but
            // code "AB12" with a null bitmap gives "не удалось создать QR".
            Text(
                if (code.value.isEmpty()) "получаю код…" else "не удалось создать QR",
                color = DangerTxt,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        // The code line is skipped while the code is empty, so during loading only the status text
        // shows.
        if (code.value.isNotEmpty()) {
            Text(
                "мой код: ${code.value}",
                color = Color(0xFF4A90E2),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "держи телефон ровно, на расстоянии 15–25 см",
            color = Sub,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(12.dp))
        // The button only calls onDismiss, so the caller must close the dialog.
        Button(onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Закрыть") }
    }
}
