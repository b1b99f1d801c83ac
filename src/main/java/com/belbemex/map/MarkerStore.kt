package com.belbemex.map

import kotlinx.coroutines.flow.MutableStateFlow

/** Маркер, который устройство fromId поставило для toId. */
data class MapMarker(val fromId: String, val toId: String, val setBy: String, val lat: Double, val lon: Double, val ts: Long)

/** Маркеры от сервера: один на пару (кто поставил, для кого). */
class MarkerStore {
    val markers = MutableStateFlow<List<MapMarker>>(emptyList())

    fun onMarker(fromId: String, toId: String, setBy: String, lat: Double, lon: Double, ts: Long) {
        // Без координат маркер не ставится.
        if (lat.isNaN() || lon.isNaN()) return
        markers.value = markers.value.filterNot { it.fromId == fromId && it.toId == toId } +
            MapMarker(fromId, toId, setBy, lat, lon, ts)
    }

    fun onMarkerRemove(fromId: String, toId: String) {
        markers.value = markers.value.filterNot { it.fromId == fromId && it.toId == toId }
    }
}
