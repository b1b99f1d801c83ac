/*
 * Keeps places and their tasks as two in-memory state flows, loads them once from shared
 * preferences at construction, and writes each list back as a JSON array string after changes.
 * Each mutating method first replaces the flow's value with a new list and then saves it, so
 * collectors see the change before the stored copy follows. Removing a place also drops its tasks,
 * so it saves both lists. Loading clamps radius and hours, drops out-of-range day numbers, and
 * turns any parse failure into an empty list.
 */
package com.belbemex.map

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Persists named places and the tasks attached to them in shared preferences.
class PlacesStore(context: Context) {

    private val prefs = context.getSharedPreferences("belbemex_places", Context.MODE_PRIVATE)

    /**
     * These initializers call loadPlaces and loadTasks, which read prefs, so they must stay below
     * the prefs declaration.
     */
    val places = MutableStateFlow(loadPlaces())
    val tasks = MutableStateFlow(loadTasks())

    private fun loadPlaces(): List<Place> {
        val raw = prefs.getString("places", null) ?: return emptyList()
        // One bad element, such as a non-object entry, makes getJSONObject throw, and the whole
        // list then loads as empty rather than skipping that entry.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Place(
                    o.optString("id"), o.optString("name"),
                    o.optDouble("lat", 0.0), o.optDouble("lon", 0.0),
                    o.optInt("radiusM", 100).coerceIn(5, 5000))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun loadTasks(): List<PlaceTask> {
        val raw = prefs.getString("tasks", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val daysArr = o.optJSONArray("days")
                // Day entries that are missing, non-numeric or outside 1..7 are dropped, so [1, 9,
                // 0] loads as {1}.
                val days = if (daysArr == null) emptySet()
                    else (0 until daysArr.length()).mapNotNull { j ->
                        daysArr.optInt(j, -1).takeIf { it in 1..7 }
                    }.toSet()
                PlaceTask(
                    o.optString("id"), o.optString("placeId"), o.optString("text"),
                    days,
                    o.optInt("hourFrom", 0).coerceIn(0, 24),
                    o.optInt("hourTo", 24).coerceIn(0, 24),
                    o.optString("subject", "me"),
                    o.optBoolean("silent", false))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun savePlaces() {
        val arr = JSONArray()
        places.value.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id); put("name", p.name)
                put("lat", p.lat); put("lon", p.lon); put("radiusM", p.radiusM)
            })
        }
        // The flow already holds the new list, and apply only queues the write to storage.
        prefs.edit().putString("places", arr.toString()).apply()
    }

    private fun saveTasks() {
        val arr = JSONArray()
        tasks.value.forEach { t ->
            arr.put(JSONObject().apply {
                put("id", t.id); put("placeId", t.placeId); put("text", t.text)
                // Days are written in sorted order, so the same set always produces the same
                // stored array.
                put("days", JSONArray().apply { t.days.sorted().forEach { put(it) } })
                put("hourFrom", t.hourFrom); put("hourTo", t.hourTo)
                put("subject", t.subject); put("silent", t.silent)
            })
        }
        prefs.edit().putString("tasks", arr.toString()).apply()
    }

    fun addPlace(name: String, lat: Double, lon: Double): Place {
        val p = Place(UUID.randomUUID().toString(), name, lat, lon)
        places.value = places.value + p
        savePlaces()
        return p
    }

    fun renamePlace(placeId: String, name: String) {
        // An unknown id leaves the list unchanged, but the list is still saved.
        places.value = places.value.map { if (it.id == placeId) it.copy(name = name) else it }
        savePlaces()
    }

    fun setPlaceRadius(placeId: String, radiusM: Int) {
        places.value = places.value.map {
            // Uses the same 5..5000 clamp as loading, so 2 is stored as 5.
            if (it.id == placeId) it.copy(radiusM = radiusM.coerceIn(5, 5000)) else it
        }
        savePlaces()
    }

    fun removePlace(placeId: String) {
        places.value = places.value.filterNot { it.id == placeId }
        // Tasks of the removed place are dropped too, so no task keeps a placeId that has no
        // place.
        tasks.value = tasks.value.filterNot { it.placeId == placeId }
        savePlaces()
        saveTasks()
    }

    fun addTask(placeId: String, text: String) {
        val t = PlaceTask(UUID.randomUUID().toString(), placeId, text)
        tasks.value = tasks.value + t
        saveTasks()
    }

    /**
     * The task is appended as given, with no new id and no duplicate check. If two tasks share an
     * id, updateTask replaces both and removeTask removes both.
     */
    fun addTaskFull(t: PlaceTask) {
        tasks.value = tasks.value + t
        saveTasks()
    }

    fun updateTask(t: PlaceTask) {
        tasks.value = tasks.value.map { if (it.id == t.id) t else it }
        saveTasks()
    }

    fun removeTask(taskId: String) {
        tasks.value = tasks.value.filterNot { it.id == taskId }
        saveTasks()
    }

    fun taskById(taskId: String): PlaceTask? = tasks.value.firstOrNull { it.id == taskId }

    fun tasksOf(placeId: String): List<PlaceTask> = tasks.value.filter { it.placeId == placeId }

    fun placeOf(task: PlaceTask): Place? = places.value.firstOrNull { it.id == task.placeId }

    // The place nearest to a point, if any within rM metres.
    fun nearestPlace(lat: Double, lon: Double, rM: Double = 80.0): Place? {
        var best: Place? = null
        // bestD starts at rM, so only places within rM can win. A later place at an equal or
        // smaller distance replaces the current best, so with rM 80 and distances 50 then 30, the
        // second place is returned.
        var bestD = rM
        for (p in places.value) {
            val d = Geo.distanceMeters(lat, lon, p.lat, p.lon)
            if (d <= bestD) { bestD = d; best = p }
        }
        return best
    }
}
