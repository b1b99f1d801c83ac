/*
 * Immutable position sample: coordinates, accuracy and a timestamp by which track points are
 * ordered.
 */
package com.belbemex.map

data class PosPoint(val lat: Double, val lon: Double, val accuracy: Float, val ts: Long)
