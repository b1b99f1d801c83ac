/*
 * Immutable app settings; each field has a default when nothing is supplied.
 */
package com.belbemex.map

data class AppSettings(
    val name: String = "",
    val server: String = "https://server.example",
    val heartbeatSec: Int = 60,
    val themeDark: Boolean = true,
    val signalSec: Int = 60,
)
