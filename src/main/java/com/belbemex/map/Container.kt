package com.belbemex.map

import android.app.Application
import android.content.Context

import com.belbemex.map.net.ApiClient
import com.belbemex.map.sensor.LocationHub

import java.util.UUID

/**
 * Простой контейнер зависимостей — без DI-фреймворков.
 */
class Container(app: Application) {

    val appContext: Context = app

    /** Видно ли приложение пользователю (foreground). */
    @Volatile var appVisible: Boolean = false

    private val prefs = app.getSharedPreferences("belbemex", Context.MODE_PRIVATE)

    /** Постоянный анонимный ID устройства (генерируется один раз). */
    val deviceId: String by lazy {
        // The stored ID is read first and written only when absent, so it stays the same across
        // launches; the default lazy lock stops two threads generating different IDs.
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /** Получить сохранённый код входа (null — кода нет). */
    fun myCode(): String? = prefs.getString("my_code", null)
    /** Сохранить код входа. */
    fun setMyCode(code: String) = prefs.edit().putString("my_code", code).apply()

    val settings = SettingsStore(app)
    val friends = FriendsStore(app)
    val places = PlacesStore(app)
    val tracks = TrackStore()
    val markers = MarkerStore()
    val location = LocationHub(app)
    /**
     * Created last because it receives this container during construction; only properties
     * declared above are initialized by then.
     */
    val api = ApiClient(app, this)
}
