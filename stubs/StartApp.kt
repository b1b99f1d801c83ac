// Stand-in for the device: starts the app in its host, Robolectric, with the stub server on loopback.
// Not a test; the README's start command runs it. Settings (-D...): start.seconds (how long it runs),
// start.port (the stub's port), start.lat / start.lon (the GPS stand-in), start.invite (typed into the
// invite field), start.tapMap (taps the map's centre once). The main screen is saved as target/start.png.
package com.belbemex.stub

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.belbemex.map.BelbemexApp
import com.belbemex.map.MainActivity
import com.belbemex.map.service.BelbemexService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BelbemexApp>()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun fix() {
        // The platform listener takes at most one fix a minute.
        main.idleFor(Duration.ofSeconds(61))
        // Every simulated fix comes from the network provider with a fixed 10 m accuracy, while a
        // real device reports fixes whose accuracy varies from one fix to the next.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = System.getProperty("start.lat", "55.7558").toDouble()
            longitude = System.getProperty("start.lon", "37.6173").toDouble()
            accuracy = 10f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        main.idle()
    }

    @Test
    fun run() {
        val stub = StubServer()
        val port = stub.start(Integer.getInteger("start.port", 0))
        println("BELBEMEX stub server: http://127.0.0.1:$port (device id of this app: ${app.container.deviceId})")
        app.container.settings.update { it.copy(server = "http://127.0.0.1:$port", name = it.name.ifBlank { "Я" }) }
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fix()
        // The host starts what the activity asked for: the duty service.
        val service = Robolectric.buildService(BelbemexService::class.java, shadowOf(app as Application).nextStartedService)
            .create().startCommand(0, 1)
        System.getProperty("start.invite")?.let {
            compose.onNodeWithTag("invite").performScrollTo().performTextInput(it)
            compose.onNodeWithText("Добавить друга").performScrollTo().performClick()
        }
        if (System.getProperty("start.tapMap") != null) {
            compose.onNodeWithTag("map").performScrollTo().performTouchInput { click(center) }
            main.idleFor(Duration.ofSeconds(1))
        }
        val end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 15) * 1000L
        var lastFix = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            if (System.currentTimeMillis() - lastFix > 30_000) { fix(); lastFix = System.currentTimeMillis() }
            main.idleFor(Duration.ofMillis(200))
        }
        compose.onNodeWithTag("map").performScrollTo()
        compose.waitForIdle()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        service.destroy()
        stub.shutdown()
    }
}
