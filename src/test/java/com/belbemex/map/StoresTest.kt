package com.belbemex.map

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<BelbemexApp>()

    @Test
    fun friendsKeepFirstNameAndSyncOnlyRealChanges() {
        val f = FriendsStore(app)
        f.add(Friend("B", "Боб"))
        f.add(Friend("B", "Другой"))
        f.syncName("B", " ")
        f.syncName("X", "Икс")
        assertEquals(listOf(Friend("B", "Боб")), FriendsStore(app).list.value)
        f.syncName("B", "Борис")
        f.remove("nobody")
        assertEquals(listOf(Friend("B", "Борис")), FriendsStore(app).list.value)
    }

    @Test
    fun placesLoadCleanDaysAndDropTasksWithPlace() {
        app.getSharedPreferences("belbemex_places", 0).edit()
            .putString("places", """[{"id":"p","name":"Дом","lat":55,"lon":37,"radiusM":9000}]""")
            .putString("tasks", """[{"id":"t","placeId":"p","text":"x","days":[0,3,9],"hourTo":30}]""").commit()
        val s = PlacesStore(app)
        assertEquals(5000, s.places.value.single().radiusM)
        assertEquals(PlaceTask("t", "p", "x", setOf(3), 0, 24), s.tasks.value.single())
        val far = s.addPlace("Далеко", 55.01, 37.0)
        assertEquals("p", s.nearestPlace(55.0005, 37.0)?.id)
        assertNull(s.nearestPlace(55.005, 37.0))
        s.setPlaceRadius(far.id, 1)
        s.removePlace("p")
        val again = PlacesStore(app)
        assertEquals(listOf(far.copy(radiusM = 5)), again.places.value)
        assertEquals(emptyList<PlaceTask>(), again.tasks.value)
    }

    @Test
    fun tracksKeepWindowDropDuplicatesAndNaN() {
        val t = TrackStore()
        val now = System.currentTimeMillis()
        t.onPos("B", "Боб", 55.0, 37.0, -1f, now - 1000)
        t.onPos("B", "", 56.0, 37.0, 5f, now - 1000)          // тот же ts — дубликат
        t.onPos("B", "", 55.1, 37.0, null, now - 11 * 60_000)  // старше окна
        t.onPos("B", "", 55.2, 37.0, 3f, now)
        val tr = t.tracks.value.getValue("B")
        assertEquals("Боб", tr.name)
        assertEquals(listOf(PosPoint(55.0, 37.0, 0f, now - 1000), PosPoint(55.2, 37.0, 3f, now)), tr.points)
        t.onTrack("B", "Боб", listOf(PosPoint(1.0, 1.0, 0f, now - 11 * 60_000)))
        assertEquals(tr, t.tracks.value.getValue("B"))
        t.setKnown("B", "Боб", Double.NaN, 37.0, null, now, true)
        assertNull(t.known.value["B"])
        val m = MarkerStore()
        m.onMarker("A", "B", "Аня", Double.NaN, 37.0, now)
        m.onMarker("A", "B", "Аня", 55.0, 37.0, now)
        m.onMarker("A", "B", "Аня", 55.1, 37.0, now)
        assertEquals(listOf(55.1), m.markers.value.map { it.lat })
    }

    @Test
    fun geoAndQrHelpers() {
        assertEquals(1112.0, Geo.distanceMeters(55.0, 37.0, 55.01, 37.0), 1.0)
        assertEquals(listOf("1000 м", "1.5 км"), listOf(Geo.fmtDistance(999.6), Geo.fmtDistance(1500.0)))
        assertNull(Qr.parse("http://add?code=1"))
        assertNull(Qr.parse("belbemex://other?code=1"))
        assertNull(Qr.parse("belbemex://add?server=s&name=n"))
        assertEquals(Qr.Invite("s", "1234-ABCD", "", ""), Qr.parse("belbemex://add?server=s&code=1234-abcd"))
        val c = app.container
        c.settings.update { it.copy(server = "https://srv.example/") }
        val text = Qr.contentFor(c, "1234-ABCD")
        assertEquals("belbemex://add?server=srv.example&code=1234-ABCD", text)
        assertNotNull(Qr.bitmap(text))
    }
}
