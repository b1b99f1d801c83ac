package com.belbemex.map.sensor

/**
 * Последний зафиксированный основными провайдерами фикс.
 */
data class FixInfo(
    val provider: String,      // gps / network / unknown
    val lat: Double,
    val lon: Double,
    val accuracy: Float,       // метры
    val altitude: Double?,
    val timeMs: Long           // время фикса, мс с эпохи
)
