package com.belbemex.map

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.belbemex.map.service.BelbemexService
import com.belbemex.stub.StubServer
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class ZonesTest {
    private val app = ApplicationProvider.getApplicationContext<BelbemexApp>()
    private val c get() = app.container
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private lateinit var home: Place

    @Before fun setUp() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        home = c.places.addPlace("Дом", 55.0, 37.0)
    }

    @After fun tearDown() = ZoneAlarm.stop(app)

    private fun fix(lat: Double, ageMs: Long = 0) {
        // The platform listener takes at most one fix a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = 37.0; accuracy = 5f; time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Each point gets its own time: TrackStore drops a second point with the same ts.
    private var friendTs = System.currentTimeMillis() - 60_000
    private fun friendAt(lat: Double) = c.tracks.onPos("B", "Боб", lat, 37.0, 5f, ++friendTs)

    @Test
    fun dutyServiceHeartbeatsIntoServerAndOwnTrack() {
        val stub = StubServer()
        stub.start()
        c.settings.update { it.copy(server = stub.url, name = "Аня") }
        c.location.start()
        fix(55.0)
        val service = Robolectric.buildService(BelbemexService::class.java).create().startCommand(0, 1)
        val notif = shadowOf(service.get()).lastForegroundNotification
        assertEquals("belbemex_duty", notif.channelId)
        await("own track") { c.tracks.tracks.value["__me__"]?.points?.size == 1 }
        val my = runBlocking { c.api.fetchMyInfo() }!!
        assertEquals(55.0, my.getDouble("lat"), 0.0)
        await("online") { runBlocking { c.api.fetchMyInfo() }!!.getBoolean("online") }
        service.destroy()
        await("disconnected") { !runBlocking { c.api.fetchMyInfo() }!!.getBoolean("online") }
        stub.shutdown()
    }

    @Test
    fun myZoneEntryAndExitAfterFirstReading() {
        c.location.start()
        c.places.addTask(home.id, "Дома")
        c.settings.update { it.copy(signalSec = 30) }
        val m = ZoneMonitor(app)
        fix(55.01)
        m.checkOnce()
        assertNull(ZoneAlarm.active.value)
        fix(55.0005)
        m.checkOnce()
        assertEquals(ActiveSignal("Я вошёл в зону «Дом»", "Дома"), ZoneAlarm.active.value)
        fix(55.01)
        m.checkOnce()
        assertEquals("Я вышел из зоны «Дом»", ZoneAlarm.active.value?.title)
        // Фикс старше 90 с не считается.
        ZoneAlarm.stop(app)
        fix(55.0, ageMs = 120_000)
        m.checkOnce()
        assertNull(ZoneAlarm.active.value)
    }

    @Test
    fun friendZoneFollowsScheduleAndAlarmIsAcknowledged() {
        c.friends.add(Friend("B", "Боб"))
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK).let { if (it == Calendar.SUNDAY) 7 else it - 1 }
        val base = PlaceTask("t1", home.id, "Боб дома", subject = "B")
        c.places.addTaskFull(base.copy(id = "wrongDay", days = (1..7).toSet() - today))
        c.places.addTaskFull(base.copy(id = "wrongHour", hourFrom = if (h < 23) h + 1 else 0, hourTo = if (h < 23) 24 else 23))
        val m = ZoneMonitor(app)
        friendAt(55.01)
        m.checkOnce()
        friendAt(55.0)
        m.checkOnce()
        assertNull(ZoneAlarm.active.value)

        c.places.addTaskFull(base.copy(days = setOf(today), hourFrom = h, hourTo = h + 1))
        m.checkOnce()
        friendAt(55.01)
        m.checkOnce()
        assertEquals("Боб вышел из зоны «Дом»", ZoneAlarm.active.value?.title)

        val n = shadowOf(nm).allNotifications.single { it.channelId == ZoneAlarm.CHANNEL }
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        n.actions.single { it.title == "Подтвердить" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ZoneAlarm.active.value)
    }

    @Test
    fun friendOfflineAndBackOnline() {
        c.friends.add(Friend("B", "Боб"))
        val m = ZoneMonitor(app)
        val now = System.currentTimeMillis()
        c.tracks.setKnown("B", "Боб", 55.0, 37.0, null, now, true)
        m.checkOnce()
        c.tracks.setKnown("B", "Боб", 55.0, 37.0, null, now - 200_000, false)
        m.checkOnce()
        assertEquals("Боб офлайн", shadowOf(nm).allNotifications.last().extras.getString("android.title"))
        c.tracks.setKnown("B", "Боб", 55.0, 37.0, null, now, true)
        m.checkOnce()
        assertEquals("Боб снова на связи", shadowOf(nm).allNotifications.last().extras.getString("android.title"))
    }

    @Test
    fun locationHubTakesPlatformFixAndStrongestTowers() {
        val cells = (1..30).map { i ->
            CellInfoLteBuilder.newBuilder().setRegistered(i != 1)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(i).setTac(1).setPci(i).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-51 - 2 * i).build())
                .build() as CellInfo
        }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(cells)
        c.location.start()
        fix(55.0)
        assertEquals(55.0, c.location.bestFresh(60_000)!!.lat, 0.0)
        val towers = c.location.getTowers()
        assertEquals(25, towers.size)
        assertTrue(towers.zipWithNext().all { (a, b) -> (a.dbm ?: Int.MIN_VALUE) >= (b.dbm ?: Int.MIN_VALUE) })
        assertEquals(2L, towers.first().cid)
        c.location.stop()
    }
}
