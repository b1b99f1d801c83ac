/*
 * Keeps the latest location fixes and a list of nearby cell towers in volatile fields that callers
 * can read at any time through the getters and bestFresh. start subscribes to location updates,
 * preferring the fused client and falling back to platform GPS updates if setting that up throws;
 * network-provider updates go through the shared listener in either case. start also launches a
 * coroutine that rereads cell info every 20 seconds. Subscribing and reading towers both return
 * early without fine or coarse location permission, so onPermissionsGranted repeats the same steps
 * once permission arrives. stop removes both subscriptions and cancels the coroutine scope.
 */
package com.belbemex.map.sensor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Агрегирует источники местоположения:
 * 1. GPS / Network (Fused или LocationManager) — обновления раз в 60 сек.
 * 2. Сотовые вышки (allCellInfo) — опрос раз в 20 сек, без координат.
 */
class LocationHub(context: Context) {

    private val app = context.applicationContext
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val tm = app.getSystemService(TelephonyManager::class.java)

    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the IO dispatcher runs
     * the blocking tower poll off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These fields are written from main-looper callbacks and from the IO polling coroutine, and
     * read from any thread. Volatile makes each replaced value visible to readers.
     */
    @Volatile private var gps: FixInfo? = null
    @Volatile private var network: FixInfo? = null
    @Volatile private var towers: List<CellTower> = emptyList()

    /**
     * Holds the active fused subscription so a repeated requestUpdates or stop can remove exactly
     * that callback.
     */
    private var fusedCallback: LocationCallback? = null
    private var fusedClient: FusedLocationProviderClient? = null

    fun getGps(): FixInfo? = gps
    fun getNetwork(): FixInfo? = network
    fun getTowers(): List<CellTower> = towers

    fun start() {
        // Запускаем слушатели/поллинг, но разрешения могут появиться позже —
        // повторно вызовем из `onPermissionsGranted()`.
        requestUpdates()
        // Reads towers right away so the list isn't empty during the first 20-second wait.
        refreshTowers()

        // Раз в 20 секунд обновляем список вышек.
        scope.launch {
            // The loop ends when stop cancels the scope; the delay comes first because the first
            // read has already happened.
            while (isActive) {
                delay(20_000)
                refreshTowers()
            }
        }
    }

    /** Вызвать после того, как пользователь выдал runtime-разрешения. */
    fun onPermissionsGranted() {
        requestUpdates()
        refreshTowers()
    }

    /**
     * Updates from providers other than gps or network fill gps while it is empty and overwrite
     * network afterwards.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val f = loc.toFix()
            when (loc.provider) {
                LocationManager.GPS_PROVIDER -> gps = f
                LocationManager.NETWORK_PROVIDER -> network = f
                else -> if (gps == null) gps = f else network = f
            }
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private fun requestUpdates() {
        // Without permission nothing is registered; onPermissionsGranted calls this again later.
        if (!hasLocationPermission()) return

        // The outer catches swallow a SecurityException if permission is revoked after the check,
        // and an IllegalArgumentException when a requested provider doesn't exist on the device.
        try {
            // Быстрый кеш: если в системе что-то уже было — отдадим сразу.
            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { network = it.toFix() }

            // 1) Предпочитаем Fused
            try {
                val client = LocationServices.getFusedLocationProviderClient(app)
                // A repeated call (start(), then onPermissionsGranted()) drops the earlier
                // subscription first, so stop() can remove the one that stays.
                fusedCallback?.let { cb -> fusedClient?.removeLocationUpdates(cb) }
                fusedClient = client
                // Быстрый последний кеш (без ожидания)
                client.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null && (loc.accuracy <= 150f || gps == null)) gps = loc.toFix("gps")
                }

                // High accuracy with a 60-second interval, and no update unless the device moves
                // at least 5 m.
                val req = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    LOC_UPDATE_MS
                ).setMinUpdateDistanceMeters(5f).build()

                fusedCallback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // A result may batch several locations; only the newest is kept.
                        val loc = result.lastLocation ?: return
                        gps = loc.toFix("gps")
                    }
                }
                client.requestLocationUpdates(req, fusedCallback!!, Looper.getMainLooper())
            } catch (_: Throwable) {
                // 2) Фолбэк на платформенный LocationManager
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { gps = it.toFix() }
                // This is reached only if any step of the fused setup throws. The listener then
                // receives GPS updates on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOC_UPDATE_MS, 5f, listener, Looper.getMainLooper())
            }
            // Network в качестве быстрого «резервного» источника
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOC_UPDATE_MS, 5f, listener, Looper.getMainLooper())
        } catch (_: SecurityException) {
            // игнорируем
        } catch (_: IllegalArgumentException) {
        }
    }
    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Null for a null fix; the result is negative if the fix time is ahead of the wall clock.
     */
    fun ageMs(f: FixInfo?): Long? = f?.let { System.currentTimeMillis() - it.timeMs }

    /**
     * gps wins whenever it is fresh, even if network is newer or more accurate. Example: maxAgeMs
     * 30000 and now 100000 with gps at 60000 (age 40000, too old) and network at 80000 (age 20000)
     * returns network. An age equal to maxAgeMs still counts as fresh.
     */
    fun bestFresh(maxAgeMs: Long, now: Long = System.currentTimeMillis()): FixInfo? {
        val g = gps
        if (g != null && (now - g.timeMs) <= maxAgeMs) return g
        val n = network
        if (n != null && (now - n.timeMs) <= maxAgeMs) return n
        return null
    }

    /**
     * Fire-and-forget: the result arrives later on the success listener, and the method returns
     * before it.
     */
    fun requestFreshFix() {
        if (!hasLocationPermission()) return
        try {
            val client = LocationServices.getFusedLocationProviderClient(app)
            client.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) {
                    val ageOk = (System.currentTimeMillis() - loc.time) <= LOC_UPDATE_MS
                    // The cached fix must be at most 60 s old and strictly newer than the current
                    // gps fix. With no gps fix, any fix within the age limit is taken.
                    if (ageOk && (gps == null || loc.time > (gps?.timeMs ?: 0))) {
                        gps = loc.toFix("gps")
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun refreshTowers() {
        // Stays null when the device has no telephony service, so towers keeps its last value.
        if (tm == null) return
        if (!hasLocationPermission()) return
        try {
            @Suppress("DEPRECATION")
            val infos = tm.allCellInfo ?: emptyList()
            // Unknown cell types are dropped. The list is sorted strongest first, with a missing
            // dbm treated as weakest, and capped at 25.
            val parsed = infos.mapNotNull { ci -> ci.toTower() }
            // Сначала самые сильные сигналы, не больше 25 вышек.
            towers = parsed.sortedByDescending { it.dbm ?: Int.MIN_VALUE }.take(25)
        } catch (_: Throwable) {
            // On any failure the list is cleared rather than left stale.
            towers = emptyList()
        }
    }

    fun stop() {
        // Снимаем Fused-подписку, если была
        try {
            // Clearing both fields lets a later requestUpdates start without removing a callback a
            // second time.
            fusedCallback?.let { cb -> fusedClient?.removeLocationUpdates(cb) }
            fusedCallback = null
            fusedClient = null
        } catch (_: Throwable) {}
        // Снимаем подписки платформенного LocationManager
        try { lm.removeUpdates(listener) } catch (_: Throwable) {}
        // A cancelled scope runs no new coroutines, so calling start again on this instance won't
        // restart tower polling.
        scope.cancel()
    }

    // ===== конверторы =====

    private fun Location.toFix(providerOverride: String? = null): FixInfo = FixInfo(
        provider = providerOverride ?: (this.provider ?: "unknown"),
        lat = latitude,
        lon = longitude,
        accuracy = if (hasAccuracy()) accuracy else Float.MAX_VALUE,
        altitude = if (hasAltitude()) altitude else null,
        timeMs = time
    )

    /**
     * Signal strength is filled only for registered (serving) cells; neighbour cells get a null
     * dbm and sort last. Identity values are widened to Long as given, without filtering. NR
     * identity isn't read, so its cid, area code and pci are null.
     */
    private fun CellInfo.toTower(): CellTower? {
        return when (this) {
            is CellInfoGsm -> {
                val id = cellIdentity
                CellTower("GSM", id.cid.toLong(), id.lac.toLong(), null, if (isRegistered) cellSignalStrength?.dbm else null)
            }
            is CellInfoLte -> {
                val id = cellIdentity
                CellTower("LTE", id.ci.toLong(), id.tac.toLong(), id.pci, if (isRegistered) cellSignalStrength?.dbm else null)
            }
            is CellInfoWcdma -> {
                val id = cellIdentity
                CellTower("WCDMA", id.cid.toLong(), id.lac.toLong(), id.psc, if (isRegistered) cellSignalStrength?.dbm else null)
            }
            is CellInfoNr -> {
                CellTower("NR", null, null, null, if (isRegistered) cellSignalStrength?.dbm else null)
            }
            else -> null
        }
    }

    /**
     * LOC_UPDATE_MS is both the update interval and the freshness limit in requestFreshFix.
     */
    companion object {
        // Интервал обновлений GPS/Network провайдеров
        private const val LOC_UPDATE_MS = 60_000L
    }
}
