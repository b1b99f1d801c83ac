/*
 * Keeps AppSettings in private SharedPreferences and mirrors them in a StateFlow seeded by load().
 * update transforms the current value, writes all five fields asynchronously, then publishes it.
 */
package com.belbemex.map

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("belbemex_settings", Context.MODE_PRIVATE)
    val flow = MutableStateFlow(load())

    /**
     * Truncates strings and clamps ints, so a stored heartbeatSec of 5 reads as 10.
     */
    fun load() = AppSettings(
        name = prefs.getString("name", "").orEmpty().take(32),
        server = prefs.getString("server", "https://map-server.example").orEmpty().take(200),
        heartbeatSec = prefs.getInt("heartbeatSec", 60).coerceIn(10, 900),
        themeDark = prefs.getBoolean("themeDark", true),
        signalSec = prefs.getInt("signalSec", 60).coerceIn(5, 600)
    )

    /**
     * The transformed value is stored and published without clamping, which only takes effect on
     * the next load.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(flow.value)
        prefs.edit().putString("name", next.name).putString("server", next.server)
            .putInt("heartbeatSec", next.heartbeatSec).putBoolean("themeDark", next.themeDark)
            .putInt("signalSec", next.signalSec).apply()
        flow.value = next
    }
}
