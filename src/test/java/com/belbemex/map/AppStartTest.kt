package com.belbemex.map

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appBuildsContainerAndKeepsDeviceId() {
        val app = ApplicationProvider.getApplicationContext<BelbemexApp>()
        val id = app.container.deviceId
        assertTrue(id.isNotBlank())
        // Новый контейнер читает тот же id из prefs, как при повторном запуске.
        assertEquals(id, Container(app).deviceId)
    }
}
