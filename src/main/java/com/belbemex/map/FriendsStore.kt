/*
 * Keeps the friend list in a MutableStateFlow and mirrors it to shared preferences as a JSON array
 * of objects with id and name. The list is read once at construction. Each mutator that changes
 * the list replaces the flow value with a new list and then calls save, so the stored JSON follows
 * the latest in-memory list.
 */
package com.belbemex.map

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray
import org.json.JSONObject

/** Локальный список друзей. Чтение из StateFlow, каждое изменение сохраняется в prefs. */
class FriendsStore(context: Context) {
    private val prefs = context.getSharedPreferences("belbemex_friends", Context.MODE_PRIVATE)
    private val key = "friends"

    /**
     * Runs load at construction, so prefs and key must be declared above this line; declaration
     * order guarantees that.
     */
    val list = MutableStateFlow(load())

    private fun load(): List<Friend> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Corrupt JSON falls back to an empty list instead of failing construction, and missing
        // fields become empty strings through optString.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Friend(o.optString("id"), o.optString("name"))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun save() {
        val arr = JSONArray()
        for (f in list.value) arr.put(JSONObject().apply {
            put("id", f.id); put("name", f.name)
        })
        prefs.edit().putString(key, arr.toString()).apply()
    }

    fun add(friend: Friend) {
        // A duplicate id returns before saving, which keeps ids unique within the list.
        if (list.value.any { it.id == friend.id }) return
        list.value = list.value + friend
        save()
    }

    fun remove(id: String) {
        list.value = list.value.filterNot { it.id == id }
        save()
    }

    fun rename(id: String, name: String) {
        list.value = list.value.map { if (it.id == id) it.copy(name = name) else it }
        save()
    }

    /**
     * Обновить имя друга присланным значением: пустое имя игнорируется,
     * неизвестный друг пропускается, переименование — только если имя отличается.
     */
    fun syncName(id: String, name: String) {
        if (name.isBlank()) return
        val cur = list.value.firstOrNull { it.id == id } ?: return
        // An equal name skips rename, so no redundant prefs write happens.
        if (cur.name != name) rename(id, name)
    }
}
