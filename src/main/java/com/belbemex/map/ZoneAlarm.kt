/*
 * Runs one zone alarm at a time: a looping vibration, an optional looping notification sound and a
 * high-priority notification with a "Подтвердить" action, while exposing the current signal
 * through a state flow. start first calls stop, so a new alarm replaces the running one. A
 * coroutine on the IO dispatcher ends the alarm after the clamped duration by calling
 * stopSilently. The vibrator, player and timer job are shared state held in this singleton and
 * reset to null on every stop.
 */
package com.belbemex.map

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object ZoneAlarm {
    const val CHANNEL = "belbemex_zones"
    private const val NOTIF_ID = 3
    const val ACTION_ACK = "com.belbemex.map.ZONE_ACK"

    /**
     * Holds the title and text of the signal while it plays, and is null otherwise.
     */
    val active = MutableStateFlow<ActiveSignal?>(null)

    private var vibrator: Vibrator? = null
    private var player: MediaPlayer? = null
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL, "Зоны BELBEMEX", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Сигналы входа/выхода в зоны мест"
            // Sound and vibration come from start itself, so the channel carries neither.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)
    }

    /** Сигнал: вибро + (опц.) звук, максимум durationSec. */
    fun start(context: Context, title: String, text: String, withSound: Boolean = true, durationSec: Int = 60) {
        stop(context) // перезапуск при повторном входе
        val app = context.applicationContext
        ensureChannel(app)
        // Examples: 2 becomes 5 seconds, 60 stays 60, and 1000 becomes 600 seconds.
        val dur = durationSec.coerceIn(5, 600)

        try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (v != null && v.hasVibrator()) {
                vibrator = v
                // Waveform: no delay, 600 ms on, 400 ms off, 600 ms on. Repeat index 0 loops the
                // pattern until cancel is called in stopSilently.
                v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 400, 600), 0))
            }
        } catch (_: Exception) {}

        if (withSound) {
            var mp: MediaPlayer? = null
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                if (uri != null) {
                    mp = MediaPlayer()
                    mp.apply {
                        setDataSource(app, uri)
                        isLooping = true
                        prepare()
                        start()
                    }
                    player = mp
                }
            } catch (_: Exception) { mp?.release() }
        }

        active.value = ActiveSignal(title, text)
        // heads-up в шторке
        showNotification(app, title, text)

        // The job is kept so that a later stop or start can cancel this timer before it fires.
        job = scope.launch {
            delay(dur * 1000L)
            stopSilently(app)
        }
    }

    private fun showNotification(context: Context, title: String, text: String) {
        try {
            val ack = Intent().setComponent(ComponentName(context, ZoneAckReceiver::class.java))
                .setAction(ACTION_ACK)
            // Request code 0 with FLAG_UPDATE_CURRENT means every alarm reuses the same pending
            // intent.
            val pi = PendingIntent.getBroadcast(
                context, 0, ack, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val open = Notifications.openAppIntent(context)
            val n = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setOngoing(false)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .addAction(0, "Подтвердить", pi)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    /**
     * Silences the signal and also removes notification NOTIF_ID.
     */
    fun stop(context: Context) {
        stopSilently(context)
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        } catch (_: Exception) {}
    }

    /**
     * Cancels the timer, clears the flow and releases vibrator and player, but leaves the
     * notification shown. This is why the timeout ends sound and vibration without hiding the
     * notification.
     */
    private fun stopSilently(context: Context) {
        job?.cancel(); job = null
        active.value = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
        // Release follows stop, and the field is nulled afterwards, so a second call does not
        // touch a released player.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
    }
}
