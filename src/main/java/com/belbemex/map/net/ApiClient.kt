/*
 * Keeps one WebSocket loop running on an IO coroutine scope and reports its state through status:
 * an empty string while the socket is open, an error text otherwise. Each loop pass builds the URL
 * from the current server setting and waits for the socket to close or fail, then retries with a
 * growing delay. Incoming JSON messages are routed by their type field into the container's
 * friends, tracks and markers. On every open, the loop subscribes again to each friend in the
 * list. The REST methods post JSON or fetch JSON with the same OkHttp client, and they report
 * failure as false or null instead of throwing.
 */
package com.belbemex.map.net

import android.content.Context
import android.util.Log
import com.belbemex.map.Container
import com.belbemex.map.PosPoint
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сетевой слой сервера: WebSocket с автопереподключением, heartbeat, и REST-вызовы.
 */
class ApiClient(private val ctx: Context, private val container: Container) {

    /**
     * SupervisorJob keeps a failing child, such as one of the subscribe launches, from cancelling
     * the WebSocket loop or its sibling coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read from the container on every access, so the id is never cached here.
     */
    private val deviceId get() = container.deviceId

    // Таймауты соединения; ping раз в 25с обнаруживает зависший WebSocket.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the running loop, if any; connect uses it to avoid starting a second loop.
     */
    private var wsJob: Job? = null

    /** Состояние связи для UI: «» — ок, иначе текст ошибки. */
    val status = MutableStateFlow("нет связи")

    /**
     * The trailing slash is stripped because every path appended later starts with one. The server
     * is read from settings on each call, so a changed server applies to the next request.
     */
    private fun httpBase(): String = container.settings.flow.value.server.trimEnd('/')
    private fun wsUrl(): String {
        val base = httpBase()
        val proto = if (base.startsWith("https")) "wss://" else "ws://"
        val host = base.substringAfter("://")
        return proto + host + "/ws/" + URLEncoder.encode(deviceId, "UTF-8")
    }

    /** Запустить WebSocket-цикл, если он ещё не запущен. */
    fun connect() {
        if (wsJob?.isActive == true) return
        wsJob = scope.launch { wsLoop() }
    }

    /**
     * Cancels the current loop and starts a new one at once, instead of waiting for the old socket
     * to drop.
     */
    fun reconnect() {
        wsJob?.cancel()
        wsJob = null
        connect()
    }

    fun disconnect() {
        wsJob?.cancel()
        wsJob = null
    }

    /**
     * Runs until cancelled. The backoff starts at 3 s, doubles after each pass up to 60 s, and
     * resets to 3 s whenever a socket opens.
     */
    private suspend fun wsLoop() {
        var backoff = 3_000L
        while (scope.isActive) {
            status.value = "нет связи"
            // Completed by onClosed or onFailure, so awaiting it means this socket has ended.
            val gate = CompletableDeferred<Unit>()
            // Set from OkHttp's listener thread and read by this coroutine after the timeout.
            var opened = false
            val req = Request.Builder().url(wsUrl()).build()
            val ws = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true
                    backoff = 3_000L
                    status.value = ""
                    // Восстанавливаем подписки после (пере)коннекта — для всех друзей в базе.
                    for (f in container.friends.list.value) scope.launch { subscribe(f.id) }
                }
                // Runs on OkHttp's reader thread, not on the scope.
                override fun onMessage(webSocket: WebSocket, text: String) = handleWsText(text)
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gate.complete(Unit) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    status.value = "нет связи"
                    gate.complete(Unit)
                }
            })
            try {
                // Ждём не дольше backoff, но не меньше таймаута соединения (15 с); если сокет
                // успел открыться — ждём его закрытия или ошибки.
                val done = withTimeoutOrNull(backoff.coerceAtLeast(15_000L)) { gate.await(); true }
                // The wait is at least 15 s, so a backoff of 3 s waits 15 s and a backoff of 24 s
                // waits 24 s. If the time runs out on an open socket, the loop waits without limit
                // for it to end. If the socket never opened, the loop falls through and retries.
                if (done == null && opened) gate.await()
            } catch (e: CancellationException) {
                ws.cancel()
                throw e
            }
            // Drops this socket before the delay. After an open session closes, the next attempt
            // waits 3 s, then 6 s, 12 s and so on.
            ws.cancel()
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(60_000L)
        }
    }

    private fun handleWsText(text: String) {
        // Text that is not JSON is ignored. A message type not handled below is also ignored.
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        try {
            when (msg.optString("type")) {
                "pos" -> {
                    // Missing coordinates are passed on as NaN. A missing accuracy is passed as
                    // null, not as 0.
                    val id = msg.optString("id")
                    container.friends.syncName(id, msg.optString("name"))
                    container.tracks.onPos(id, msg.optString("name"),
                        msg.optDouble("lat", Double.NaN), msg.optDouble("lon", Double.NaN),
                        if (msg.has("accuracy")) msg.optDouble("accuracy").toFloat() else null,
                        msg.optLong("ts"))
                }
                "track" -> {
                    val id = msg.optString("id")
                    container.friends.syncName(id, msg.optString("name"))
                    // A missing points array gives an empty track, and points without both
                    // coordinates are skipped. Here a missing accuracy becomes 0f.
                    val arr = msg.optJSONArray("points") ?: JSONArray()
                    val pts = ArrayList<PosPoint>(arr.length())
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        val la = p.optDouble("lat", Double.NaN); val lo = p.optDouble("lon", Double.NaN)
                        if (!la.isNaN() && !lo.isNaN())
                            pts.add(PosPoint(la, lo, if (p.has("accuracy")) p.optDouble("accuracy").toFloat() else 0f, p.optLong("ts")))
                    }
                    container.tracks.onTrack(id, msg.optString("name"), pts)
                }
                "marker" -> container.markers.onMarker(msg.optString("id"), msg.optString("toId"),
                    msg.optString("setBy"), msg.optDouble("lat", Double.NaN), msg.optDouble("lon", Double.NaN), msg.optLong("ts"))
                "marker_remove" ->
                    container.markers.onMarkerRemove(msg.optString("id"), msg.optString("toId"))
            }
        } catch (e: Exception) { Log.w("BelbemexApi", "ws msg parse", e) }
    }

    // ---- REST ----

    suspend fun heartbeat(lat: Double, lon: Double, accuracy: Float?) = withContext(Dispatchers.IO) {
        // Accuracy is sent as JSON null when unknown. Any network error is swallowed, so a
        // heartbeat never throws to the caller.
        try {
            val body = JSONObject()
                .put("id", deviceId)
                .put("name", container.settings.flow.value.name)
                .put("lat", lat)
                .put("lon", lon)
                .put("accuracy", accuracy ?: JSONObject.NULL)
            post("/api/heartbeat", body.toString())
        } catch (e: Exception) { }
    }

    /**
     * Returns true only for a 2xx reply. A network error gives false, and the same holds for
     * unsubscribe, setMarker and removeMarker.
     */
    suspend fun subscribe(toId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("id", deviceId).put("toId", toId)
            post("/api/subscribe", body.toString())
        } catch (e: Exception) { false }
    }

    suspend fun unsubscribe(toId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("id", deviceId).put("toId", toId)
            post("/api/unsubscribe", body.toString())
        } catch (e: Exception) { false }
    }

    suspend fun setMarker(toId: String, lat: Double, lon: Double): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("id", deviceId).put("toId", toId)
                .put("lat", lat).put("lon", lon)
            post("/api/marker", body.toString())
        } catch (e: Exception) { false }
    }

    suspend fun removeMarker(toId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("id", deviceId).put("toId", toId)
            post("/api/marker/remove", body.toString())
        } catch (e: Exception) { false }
    }

    /** Дёрнуть позицию друга снаружи (альтернатива WS) — вернёт то же, что /api/my. */
    suspend fun fetchFriendPos(friendId: String): JSONObject? = withContext(Dispatchers.IO) {
        // Returns null for a non-2xx reply, a missing body, a body that is not a JSON object, or
        // any exception.
        try {
            val url = httpBase() + "/api/my?id=" + URLEncoder.encode(friendId, "UTF-8")
            client.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } catch (e: Exception) { null }
    }

    /** Информация о собственном устройстве — /api/my для своего id. */
    suspend fun fetchMyInfo(): JSONObject? = fetchFriendPos(deviceId)

    /** Разрешить короткий код через /api/resolve. */
    suspend fun resolveCode(code: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // The code is normalised before sending, so " ab12 " is sent as "AB12".
            val url = httpBase() + "/api/resolve?code=" + URLEncoder.encode(code.trim().uppercase(), "UTF-8")
            client.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } catch (e: Exception) { null }
    }

    /**
     * Throws on network errors; each public caller wraps it in try/catch.
     */
    @Throws(IOException::class)
    private fun post(path: String, bodyStr: String): Boolean {
        val req = Request.Builder().url(httpBase() + path)
            .post(bodyStr.toRequestBody(JSON)).build()
        // use closes the response, and the return inside it returns from post itself.
        client.newCall(req).execute().use { return it.isSuccessful }
    }

    /** latest.json самообновления; null при любой сетевой/парсинг-ошибке. */
    suspend fun checkUpdate(): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // Resolved against the current server base, like every other REST path.
            val url = httpBase() + "/update/latest.json"
            client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } catch (e: Exception) { null }
    }

    /** Скачать файл по относительному (или абсолютному) url в [dest]. */
    suspend fun downloadTo(fileUrl: String, dest: File, onProgress: ((Long, Long) -> Unit)? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // A url starting with "http" is used as is. "/files/app.apk" becomes base +
                // "/files/app.apk", and the slash is trimmed so it is not doubled.
                val url = if (fileUrl.startsWith("http")) fileUrl else "${httpBase()}/${fileUrl.trimStart('/')}"
                client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) return@use false
                    val body = r.body ?: return@use false
                    val input = body.byteStream()
                    // OkHttp reports -1 when the length is unknown, and that value is passed to
                    // onProgress as the total.
                    val total = body.contentLength()
                    var done = 0L
                    dest.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // onProgress is called after each chunk of up to 64 KiB, on the IO
                            // thread, with the running byte count.
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n); done += n
                            onProgress?.invoke(done, total)
                        }
                    }
                    true
                }
            } catch (e: Exception) { false }
        }

    companion object {
        /**
         * Media type for every body sent by post.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
