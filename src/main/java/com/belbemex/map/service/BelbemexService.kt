/*
 * Runs a foreground service that keeps the server connection open, sends the device's fresh
 * position to the server and records it locally on a repeating interval, and checks zones every 10
 * seconds. The first start command posts the duty notification, connects the API and launches two
 * independent loops on one IO scope. onDestroy cancels that scope and then disconnects.
 */
package com.belbemex.map.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.belbemex.map.Notifications
import com.belbemex.map.BelbemexApp
import com.belbemex.map.ZoneAlarm
import com.belbemex.map.ZoneMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Дежурный FG-сервис: держит соединение с сервером, шлёт heartbeat
 * со своей позицией и периодически проверяет зоны.
 */
class BelbemexService : Service() {

    companion object {
        private const val NOTIF_ID = 1

        fun start(context: Context) {
            try {
                val i = Intent(context, BelbemexService::class.java)
                // Android requires a service started this way to call startForeground soon after
                // starting, which startInternal does on the first start command.
                context.startForegroundService(i)
            } catch (_: Exception) {}
        }

        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, BelbemexService::class.java))
            } catch (_: Exception) {}
        }
    }

    /**
     * Each start request delivers another onStartCommand, so this flag makes sure only the first
     * one launches the loops.
     */
    @Volatile private var started = false
    /**
     * The SupervisorJob keeps a failure in one loop from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            startInternal()
        }
        return START_STICKY  // ОС перезапустит после убийства
    }

    private fun startInternal() {
        createChannel()
        ZoneAlarm.ensureChannel(this)
        val notif = Notifications.dutyNotification(
            this, "Отправка координат и приём позиций друзей"
        ).build()
        startForeground(NOTIF_ID, notif)

        val container = (application as BelbemexApp).container
        container.api.connect()

        // Раз в heartbeatSec: свежий фикс + отправка серверу + локальный
        // трек себя.
        scope.launch {
            while (isActive) {
                try {
                    // bestFresh(maxAge=60_000ms): берём только свежий фикс,
                    // иначе просим новый.
                    val fix = container.location.bestFresh(60_000L)
                    if (fix != null) {
                        // Accuracy becomes null when it is NaN, infinite or exactly
                        // Float.MAX_VALUE; for example, 12.5 passes through unchanged.
                        val acc = fix.accuracy.takeIf(Float::isFinite)?.takeIf { it < Float.MAX_VALUE }
                        container.api.heartbeat(fix.lat, fix.lon, acc)
                        // Own positions are stored under the "__me__" key, together with the
                        // current settings name.
                        container.tracks.onPos("__me__", container.settings.flow.value.name, fix.lat, fix.lon, acc, fix.timeMs)
                    } else {
                        // The new fix is not used in this pass; a later iteration picks it up if
                        // it is fresh.
                        container.location.requestFreshFix()
                    }
                } catch (_: Exception) {}
                // The interval is read on every pass, so a settings change takes effect after the
                // current wait. For example, a setting of 1 gives 3 s, which is a delay of 3000
                // ms.
                val sec = container.settings.flow.value.heartbeatSec.coerceAtLeast(3)
                delay(sec * 1000L)
            }
        }

        // Раз в 10 с проверяем зоны.
        val monitor = ZoneMonitor(this)
        scope.launch {
            while (isActive) {
                try { monitor.checkOnce() } catch (_: Exception) {}
                delay(10_000)
            }
        }
    }

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            "belbemex_duty", "BELBEMEX",
            NotificationManager.IMPORTANCE_LOW
        ))
    }

    override fun onDestroy() {
        // The scope is cancelled before disconnecting so the loops stop making API calls first.
        scope.cancel()
        try {
            val container = (application as BelbemexApp).container
            container.api.disconnect()
        } catch (_: Exception) {}
        super.onDestroy()
    }
}
