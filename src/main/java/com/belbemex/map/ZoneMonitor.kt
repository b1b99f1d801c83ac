package com.belbemex.map

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * Сердце «присутствия» — слушаем ВСЕ задачи на месте (мои + друзей) и шлём сигнал
 * по ВХОДУ в зону и ВЫХОДУ из неё (edge-trigger: не дёргаем, пока в зоне).
 *
 * Источники позиций:
 *   - "me" → GPS телефона;
 *   - друг → его последняя точка из tracks или known.
 * Свежесть: и моя точка, и у друга ≤90 с — иначе пропускаем, чтобы не работать
 * по устаревшим данным и не слать ложных сигналов.
 */
class ZoneMonitor(private val ctx: Context) {
    private val container: Container get() = (ctx.applicationContext as BelbemexApp).container

    private data class Pos(val lat: Double, val lon: Double, val ts: Long)

    /** taskId→true if currently inside. */
    private val inside = HashMap<String, Boolean>()

    private fun now() = System.currentTimeMillis()

    /**
     * A point is fresh when it is at most 90 s old. A timestamp in the future also counts as
     * fresh.
     */
    private fun freshTs(ts: Long): Boolean = now() - ts <= 90_000

    private fun inSchedule(t: PlaceTask): Boolean {
        if (t.days.isNotEmpty()) {
            val cal = Calendar.getInstance()
            // Calendar counts Sunday=1..Saturday=7. This remaps to Monday=1..Sunday=7, so Monday
            // (2) becomes 1 and Sunday (1) becomes 7. Empty days means every day.
            val dow = cal.get(Calendar.DAY_OF_WEEK).let { if (it == Calendar.SUNDAY) 7 else it - 1 }
            if (dow !in t.days) return false
        }
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // hourFrom is inclusive and hourTo exclusive, so 9..18 matches 09:00–17:59. A window with
        // hourFrom ≥ hourTo matches no hour.
        return h >= t.hourFrom && h < t.hourTo
    }

    private fun subjectPos(t: PlaceTask): Pos? {
        if (t.subject == "me" || t.subject.isEmpty()) {
            // A blank subject is treated like "me". A friend's latest track point is tried first,
            // then the known position, skipping a NaN latitude.
            val fix = container.location.bestFresh(90_000) ?: return null
            return Pos(fix.lat, fix.lon, fix.timeMs)
        }
        val tr = container.tracks.tracks.value[t.subject]?.points?.lastOrNull()
        if (tr != null && freshTs(tr.ts)) return Pos(tr.lat, tr.lon, tr.ts)
        val k = container.tracks.known.value[t.subject]
        if (k != null && !k.lat.isNaN() && freshTs(k.at)) return Pos(k.lat, k.lon, k.at)
        return null
    }

    /** Один проход: для каждой задачи проверить вход/выход и слать сигнал при смене. */
    fun checkOnce() {
        checkOffline()
        val places = container.places.places.value
        if (places.isEmpty()) return
        val placeById = places.associateBy { it.id }
        for (t in container.places.tasks.value) {
            try {
                // Skipped tasks keep their stored inside state. A change that happens while out of
                // schedule fires on the next in-schedule pass.
                if (!inSchedule(t)) continue
                val place = placeById[t.placeId] ?: continue
                val pos = subjectPos(t) ?: continue
                val dist = Geo.distanceMeters(pos.lat, pos.lon, place.lat, place.lon)
                // A distance exactly equal to the radius counts as inside.
                val isIn = dist <= place.radiusM
                val was = inside[t.id] ?: false
                // The first reading for a task only records the baseline, so starting up while
                // already inside a zone raises no alarm.
                if (!inside.containsKey(t.id)) {
                    // первый проход — просто запомнить состояние, без сигнала
                    inside[t.id] = isIn
                    continue
                }
                if (isIn != was) {
                    inside[t.id] = isIn
                    val who = subjectName(t)
                    val act = if (isIn) "вошёл в зону" else "вышел из зоны"
                    val title = "$who $act «${place.name}»"
                    val settings = container.settings.flow.value
                    // There is a single alarm. A later transition in the same pass replaces the
                    // earlier one.
                    ZoneAlarm.start(ctx, title, t.text, !t.silent, settings.signalSec)
                }
            } catch (_: Exception) { /* не падаем весь проход из-за одной задачи */ }
        }
    }

    private fun subjectName(t: PlaceTask): String =
        if (t.subject == "me" || t.subject.isEmpty()) {
            container.settings.flow.value.name.ifBlank { "Я" }
        } else {
            container.friends.list.value.find { it.id == t.subject }?.name?.ifBlank { "Друг" } ?: "Друг"
        }

    // --- онлайн/офлайн друзей: сигнал, если пропал/вернулся на карте ---
    // ВАЖНО: статус считаем ТОЛЬКО по реальным координатам (координаты = есть связь).
    // Друг онлайн ⇔ свежая последняя точка в [tracks|known].
    private val online = HashMap<String, Boolean>()

    private fun lastSeenTs(friendId: String): Long? {
        // The latest track point wins over the known position, even if the known one is newer.
        val t = container.tracks.tracks.value[friendId]?.points?.lastOrNull()?.ts
        if (t != null) return t
        return container.tracks.known.value[friendId]?.at
    }

    private fun checkOffline() {
        val n = now()
        for (f in container.friends.list.value) {
            try {
                // Friends with no coordinates get no entry and never raise an event.
                val lastTs = lastSeenTs(f.id) ?: continue   // не видели координат — не трогаем
                // With the 150 s threshold, a last point 200 s old is offline and is reported as
                // "3 мин" by integer division.
                val isOnline = (n - lastTs) <= OFFLINE_AFTER_MS
                val was = online[f.id]
                if (was == null) { online[f.id] = isOnline; continue }
                if (isOnline == was) continue
                online[f.id] = isOnline
                val who = f.name.ifBlank { "Друг" }
                if (!isOnline) {
                    val m = (n - lastTs) / 60_000
                    showEvent("$who офлайн", "Нет координат уже $m мин — возможно, приложение закрыто или нет связи")
                } else {
                    showEvent("$who снова на связи", "Координаты возобновились")
                }
            } catch (_: Exception) {}
        }
    }

    private fun showEvent(title: String, text: String) {
        try {
            ensureChannel()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val n = NotificationCompat.Builder(ctx, CH_EVENTS)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(Notifications.openAppIntent(ctx))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // One fixed ID means each online/offline event replaces the previous one in the shade.
            nm.notify(EVENT_NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    private fun ensureChannel() {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_EVENTS, "События BELBEMEX", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        private const val CH_EVENTS = "belbemex_events"
        private const val EVENT_NOTIF_ID = 7
        private const val OFFLINE_AFTER_MS = 150_000L    // без координат >2.5 мин = пропал
    }
}
