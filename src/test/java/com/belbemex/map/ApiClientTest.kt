package com.belbemex.map

import androidx.test.core.app.ApplicationProvider
import com.belbemex.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ждать условия до 10 с (сеть идёт в фоновых потоках). */
fun await(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(50)
    }
}

/** Второе устройство: простые HTTP-запросы к заглушке сервера. */
fun postTo(base: String, path: String, json: String) {
    OkHttpClient().newCall(Request.Builder().url(base + path)
        .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
}

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = StubServer()
    private lateinit var c: Container

    @Before fun setUp() {
        stub.start()
        c = ApplicationProvider.getApplicationContext<BelbemexApp>().container
        c.settings.update { it.copy(server = stub.url + "/", name = "Аня") }
    }

    @After fun tearDown() {
        c.api.disconnect()
        stub.shutdown()
    }

    @Test
    fun liveFeedBringsTrackPosAndMarkers() = runBlocking {
        postTo(stub.url, "/api/heartbeat", """{"id":"B","name":"Боб","lat":55.0,"lon":37.0}""")
        c.friends.add(Friend("B", ""))
        c.api.connect()
        await("connected") { c.api.status.value == "" }
        // On open the client resubscribes its friends, and the server answers with their track.
        await("track") { c.tracks.tracks.value["B"]?.points?.size == 1 }
        assertEquals("Боб", c.friends.list.value.single().name)
        postTo(stub.url, "/api/heartbeat", """{"id":"B","name":"Боб","lat":55.001,"lon":37.0,"accuracy":5}""")
        await("pos") { c.tracks.tracks.value["B"]?.points?.size == 2 }
        assertTrue(c.api.setMarker("B", 55.0005, 37.0))
        await("marker") { c.markers.markers.value.size == 1 }
        assertEquals(c.deviceId to "B", c.markers.markers.value.single().let { it.fromId to it.toId })
        postTo(stub.url, "/api/marker/remove", """{"id":"${c.deviceId}","toId":"B"}""")
        await("marker removed") { c.markers.markers.value.isEmpty() }
        stub.shutdown()
        await("status after server is gone") { c.api.status.value == "нет связи" }
    }

    @Test
    fun codesMyInfoAndUpdate() = runBlocking {
        c.api.heartbeat(55.0, 37.0, 5f)
        val my = c.api.fetchMyInfo()!!
        assertEquals(c.deviceId, my.getString("id"))
        assertEquals("Аня", my.getString("name"))
        val byCode = c.api.resolveCode(my.getString("code").lowercase())!!
        assertEquals(c.deviceId, byCode.getString("id"))
        assertNull(c.api.resolveCode("0000-NONE"))
        assertNull(c.api.fetchFriendPos("nobody"))

        val info = c.api.checkUpdate()!!
        val dst = File.createTempFile("upd", ".apk")
        var seen = 0L to 0L
        assertTrue(c.api.downloadTo(info.getString("url"), dst) { d, t -> seen = d to t })
        assertEquals(File("stubs/update/belbemex-2.apk").readText(), dst.readText())
        assertEquals(dst.length() to dst.length(), seen)
    }
}
