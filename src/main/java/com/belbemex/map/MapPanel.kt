package com.belbemex.map

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

// Карта osmdroid: я, треки и последние позиции друзей, маркеры и места кругами.
@Composable
fun MapPanel(c: Container, onTap: (Double, Double) -> Unit) {
    val tracks by c.tracks.tracks.collectAsState()
    val known by c.tracks.known.collectAsState()
    val markers by c.markers.markers.collectAsState()
    val places by c.places.places.collectAsState()
    val friends by c.friends.list.collectAsState()
    val centered = remember { booleanArrayOf(false) }
    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                setMultiTouchControls(true)
                controller.setZoom(16.0)
            }
        },
        modifier = Modifier.fillMaxWidth().height(320.dp).clipToBounds().testTag("map"),
        update = { map ->
            map.overlays.clear()
            map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { onTap(p.latitude, p.longitude); return true }
                override fun longPressHelper(p: GeoPoint) = false
            }))
            for (p in places) {
                val circle = CircleSpec(p.lat, p.lon, p.radiusM)
                map.overlays.add(Polygon(map).apply {
                    points = Polygon.pointsAsCircle(GeoPoint(circle.lat, circle.lon), circle.radiusM.toDouble())
                    title = p.name
                    fillPaint.color = 0x334A90E2
                    outlinePaint.color = 0xFF4A90E2.toInt()
                })
            }
            for (t in tracks.values) map.overlays.add(Polyline(map).apply {
                setPoints(t.points.map { GeoPoint(it.lat, it.lon) })
                outlinePaint.color = if (t.id == "__me__") 0xFF1E88E5.toInt() else 0xFFE53935.toInt()
            })
            val me = c.location.bestFresh(Long.MAX_VALUE)
            if (me != null) map.overlays.add(Marker(map).apply { position = GeoPoint(me.lat, me.lon); title = "Я" })
            for (f in friends) {
                val pt = tracks[f.id]?.points?.lastOrNull()?.let { GeoPoint(it.lat, it.lon) }
                    ?: known[f.id]?.let { GeoPoint(it.lat, it.lon) } ?: continue
                map.overlays.add(Marker(map).apply { position = pt; title = f.name })
            }
            for (m in markers) map.overlays.add(Marker(map).apply {
                position = GeoPoint(m.lat, m.lon)
                title = "Маркер: ${m.setBy}"
                icon = ContextCompat.getDrawable(map.context, R.drawable.ic_marker)
            })
            if (!centered[0]) {
                val start = me?.let { GeoPoint(it.lat, it.lon) } ?: places.firstOrNull()?.let { GeoPoint(it.lat, it.lon) }
                if (start != null) { map.controller.setCenter(start); centered[0] = true }
            }
            map.invalidate()
        }
    )
}
