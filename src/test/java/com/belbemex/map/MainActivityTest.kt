package com.belbemex.map

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belbemex.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer()
    private val app = ApplicationProvider.getApplicationContext<BelbemexApp>()
    private val c get() = app.container
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        stub.start()
        c.settings.update { it.copy(server = stub.url) }
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun tearDown() { c.api.disconnect(); stub.shutdown() }

    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()
    private fun click(text: String) { node(text).performClick() }
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun addsFriendFromInviteAndRejectsBadOnes() {
        postTo(stub.url, "/api/heartbeat", """{"id":"B","name":"Боб","lat":55.0,"lon":37.0}""")
        val code = OkHttpClient().newCall(Request.Builder().url(stub.url + "/api/my?id=B").build()).execute()
            .use { JSONObject(it.body!!.string()).getString("code") }
        compose.onNodeWithTag("invite").performScrollTo().performTextInput("https://example.com/?code=$code")
        click("Добавить друга")
        waitText("Неверное приглашение")
        type("Приглашение belbemex://add?...", "belbemex://add?server=x&code=0000-NONE")
        click("Добавить друга")
        waitText("Код не найден")
        assertEquals(emptyList<Friend>(), c.friends.list.value)

        type("Приглашение belbemex://add?...", "belbemex://add?server=x&code=${code.lowercase()}")
        click("Добавить друга")
        waitText("Друг добавлен")
        assertEquals(listOf(Friend("B", "Боб")), c.friends.list.value)
        assertEquals(55.0, c.tracks.known.value.getValue("B").lat, 0.0)
        node("Боб · онлайн")
    }

    @Test
    fun qrDialogShowsMyCode() {
        runBlocking { c.api.heartbeat(55.0, 37.0, null) }
        click("Мой QR-код")
        waitText("мой код: ")
        val code = c.myCode()!!
        compose.onNodeWithText("мой код: $code").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
    }

    @Test
    fun placeRadiusTaskHoursAndDaysAreSaved() {
        val p = c.places.addPlace("Дом", 55.0, 37.0)
        click("Дом · 100 м")
        click("Радиус")
        compose.onNode(hasSetTextAction() and hasText("100")).performTextReplacement("")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(100, c.places.places.value.single().radiusM)   // пустое поле — 100
        click("Радиус")
        compose.onNode(hasSetTextAction() and hasText("100")).performTextReplacement("250")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(250, c.places.places.value.single().radiusM)

        type("Новая задача", "Забрать детей")
        click("Добавить задачу")
        click("0–24 ч")
        type("от", "9")
        type("до", "18")
        click("OK")
        click("каждый день")
        click("Пн")
        click("Ср")
        click("Готово")
        val t = PlacesStore(app).tasksOf(p.id).single()
        assertEquals(listOf("Забрать детей", 9, 18, setOf(1, 3)), listOf(t.text, t.hourFrom, t.hourTo, t.days))
        node("Пн, Ср")
    }

    @Test
    fun settingsAreSaved() {
        click("Настройки")
        type("Имя", "Аня")
        type("Heartbeat, с", "5")
        type("Сервер", stub.url + "/x")
        click("Сохранить")
        assertEquals(AppSettings("Аня", stub.url + "/x", 5, true, 60), c.settings.flow.value)
        // Сохранённое значение ограничивается при загрузке.
        assertEquals(10, SettingsStore(app).load().heartbeatSec)
        type("Сервер", stub.url)
        click("Сохранить")
        click("Проверить обновление")
        compose.waitUntil(10_000) { shadowOf(app as Application).peekNextStartedActivity() != null }
        node("Обновлено")
        val install = shadowOf(app as Application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.belbemex.map.fileprovider/cache/belbemex-update.apk", install.data.toString())
    }

    private fun mapView(v: View = activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mapView(it) }

    @Test
    fun mapTapAddsPlaceThenSelectsNearest() {
        repeat(2) {
            compose.onNodeWithTag("map").performScrollTo().performTouchInput { click(center) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            node("Переименовать")
            click("Место 1 · 100 м")   // закрыть карточку
        }
        assertEquals(1, c.places.places.value.size)
        assertTrue(mapView()!!.overlays.any { it is Polygon && it.title == "Место 1" })
    }

    @Test
    fun pushedMarkerShowsOnMapUntilRemoved() {
        fun shown() = mapView()!!.overlays.any { it is Marker && it.title == "Маркер: Боб" }
        c.markers.onMarker("B", c.deviceId, "Боб", 55.0, 37.0, 1L)
        compose.waitForIdle()
        assertTrue(shown())
        c.markers.onMarkerRemove("B", c.deviceId)
        compose.waitForIdle()
        assertFalse(shown())
    }
}
