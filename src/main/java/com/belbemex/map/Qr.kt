package com.belbemex.map

import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** QR-приглашение в чужую точку. Формат: belbemex://add?server=...&code=... (или id=...), необязательно name=... */
object Qr {

    /** Приглашение с явным тайным кодом: belbemex://add?server=...&code=1234-5678&name=... */
    data class Invite(val server: String, val code: String, val id: String, val name: String)

    /** Содержимое QR для точки: адрес сервера без схемы + код. */
    fun contentFor(container: Container, code: String): String {
        val settings = container.settings.flow.value
        val host = settings.server.replace("https://", "").replace("http://", "").trimEnd('/')
        return "belbemex://add?server=${Uri.encode(host)}&code=${Uri.encode(code)}"
    }

    fun parse(text: String): Invite? {
        if (!text.startsWith("belbemex://")) return null
        return try {
            val u = Uri.parse(text)
            if (u.host != "add") return null
            val id = u.getQueryParameter("id").orEmpty().trim()
            // The code is trimmed and upper-cased while id keeps its case, and server and name
            // default to empty.
            val code = u.getQueryParameter("code").orEmpty().trim().uppercase()
            if (id.isEmpty() && code.isEmpty()) return null
            Invite(u.getQueryParameter("server").orEmpty().trim(), code, id,
                u.getQueryParameter("name").orEmpty().trim())
        } catch (e: Exception) { null }
    }

    /**
     * The bitmap is square with px on each side, and encoder failures yield null.
     */
    fun bitmap(text: String, px: Int = 700): Bitmap? = try {
        BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, px, px)
    } catch (e: Exception) { null }
}
