package com.belbemex.map

/** Последняя известная позиция друга. */
data class KnownPos(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Float?,   // погрешность координаты
    val at: Long,            // время последней точки
    val online: Boolean,      // друг сейчас онлайн
)
