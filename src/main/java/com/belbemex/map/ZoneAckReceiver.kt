package com.belbemex.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** «Подтвердить» в уведомлении о зоне — останавливает сигнал. */
class ZoneAckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ZoneAlarm.ACTION_ACK) ZoneAlarm.stop(context)
    }
}
