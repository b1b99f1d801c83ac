package com.belbemex.map

// Окружность на карте: центр и радиус в метрах.
data class CircleSpec(val lat: Double, val lon: Double, val radiusM: Int)
