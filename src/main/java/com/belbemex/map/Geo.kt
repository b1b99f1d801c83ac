/*
 * Computes great-circle distance on a sphere of radius 6371 km and formats it as metres or
 * kilometres.
 */
package com.belbemex.map

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    /** Расстояние между двумя точками в метрах (формула гаверсинусов). */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Example: 1234.0 gives "1.2 км" and 999.6 gives "1000 м", because rounding happens after the
     * threshold check; the decimal separator follows the default locale.
     */
    fun fmtDistance(m: Double): String =
        if (m >= 1000) "%.1f км".format(m / 1000) else "%.0f м".format(m)
}
