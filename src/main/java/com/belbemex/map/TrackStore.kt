package com.belbemex.map

import kotlinx.coroutines.flow.MutableStateFlow

/** Треки друзей и их последние известные позиции. */
class TrackStore {
    /** id друга → трек (точки отсортированы по времени). */
    val tracks = MutableStateFlow<Map<String, FriendTrack>>(emptyMap())

    /** Последние известные позиции друзей (с офлайн-статусом). */
    val known = MutableStateFlow<Map<String, KnownPos>>(emptyMap())

    fun setKnown(id: String, name: String, lat: Double, lon: Double, accuracy: Float?, at: Long, online: Boolean) {
        // NaN coordinates are ignored, and the previous known position stays.
        if (lat.isNaN() || lon.isNaN()) return
        known.value = known.value + (id to KnownPos(id, name, lat, lon, accuracy, at, online))
    }

    /** Полный трек друга: заменяет прежний точками из окна трека, отсортированными по времени. */
    fun onTrack(id: String, name: String, points: List<PosPoint>) {
        val now = System.currentTimeMillis()
        // Отбрасываем точки старше окна трека.
        val clean = points.filter { it.ts >= now - TRACK_WINDOW_MS }.sortedBy { it.ts }
        // A track whose points are all stale leaves the earlier track in place.
        if (clean.isEmpty()) return
        tracks.value = tracks.value + (id to FriendTrack(id, name, clean))
    }

    /** Окно трека: 10 минут. */
    companion object { const val TRACK_WINDOW_MS = 10L * 60_000L }

    /** Новая позиция друга: добавляется в его трек, если её там ещё нет. */
    fun onPos(id: String, name: String, lat: Double, lon: Double, accuracy: Float?, ts: Long) {
        val now = System.currentTimeMillis()
        // Позиции старше окна трека не трогают трек.
        if (ts < now - TRACK_WINDOW_MS) return
        val cur = tracks.value[id]
        // A missing or negative accuracy is stored as 0.
        val acc = (accuracy ?: 0f).coerceAtLeast(0f)
        // A timestamp that is already in the track counts as a duplicate, even if the coordinates
        // differ.
        if (cur?.points?.any { it.ts == ts } == true) return
        val merged = ((cur?.points ?: emptyList()) + PosPoint(lat, lon, acc, ts))
            .filter { it.ts >= now - TRACK_WINDOW_MS }.sortedBy { it.ts }
        // A blank name keeps the name already stored for this friend.
        tracks.value = tracks.value + (id to FriendTrack(id, name.ifBlank { cur?.name.orEmpty() }, merged))
    }

    /**
     * Only the track is dropped, and the entry in known stays.
     */
    fun remove(id: String) { tracks.value = tracks.value - id }
}
