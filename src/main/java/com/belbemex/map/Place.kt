package com.belbemex.map

/** Место на карте: центр и радиус зоны в метрах. */
data class Place(val id: String, val name: String, val lat: Double, val lon: Double, val radiusM: Int = 100)
