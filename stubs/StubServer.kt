// Stand-in for the BELBEMEX server (this project does not have the real one): speaks exactly what
// net/ApiClient calls, keeps its state in memory and listens on loopback only. Built on okhttp's
// MockWebServer, whose Dispatcher also upgrades /ws/<id> to a WebSocket.
// Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.belbemex.stub.StubServerKt -Dexec.args=8080
package com.belbemex.stub

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val updateDir: File = File("stubs/update")) {
    private class Device(val id: String, val code: String) {
        var name = ""
        val points = ArrayList<JSONObject>()   // lat, lon, accuracy, ts
    }

    private val devices = HashMap<String, Device>()
    private val follows = HashSet<Pair<String, String>>()          // (A, B): A follows B
    private val markers = HashMap<Pair<String, String>, JSONObject>() // (A, B): A's marker for B
    private val sockets = HashMap<String, WebSocket>()
    private val server = MockWebServer()

    val url get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): Int {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) {
                try { handle(request) } catch (e: Exception) { MockResponse().setResponseCode(400).setBody(e.toString()) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.port
    }

    fun shutdown() = server.shutdown()

    private fun device(id: String) = devices.getOrPut(id) {
        var code: String
        do {
            code = (1000..9999).random().toString() + "-" + (1..4).map { ('A'..'Z').random() }.joinToString("")
        } while (devices.values.any { it.code == code })
        Device(id, code)
    }

    private fun push(to: String, msg: JSONObject) { sockets[to]?.send(msg.toString()) }

    private fun recent(d: Device): List<JSONObject> {
        val from = System.currentTimeMillis() - 10 * 60_000L
        return d.points.filter { it.getLong("ts") >= from }
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    private val ok get() = json(JSONObject().put("ok", true))
    private val notFound get() = MockResponse().setResponseCode(404)

    private fun handle(r: RecordedRequest): MockResponse {
        val path = r.path.orEmpty().substringBefore('?')
        val query = r.path.orEmpty().substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = if (r.method == "POST") JSONObject(r.body.readUtf8()) else JSONObject()
        val id = body.optString("id")
        val toId = body.optString("toId")
        return when {
            path.startsWith("/ws/") -> socket(URLDecoder.decode(path.removePrefix("/ws/"), "UTF-8"))
            path == "/api/heartbeat" -> {
                val d = device(id)
                d.name = body.optString("name")
                val p = JSONObject().put("lat", body.getDouble("lat")).put("lon", body.getDouble("lon"))
                    .put("ts", System.currentTimeMillis())
                if (!body.isNull("accuracy")) p.put("accuracy", body.getDouble("accuracy"))
                d.points.add(p)
                d.points.retainAll(recent(d).toSet())
                val msg = JSONObject(p.toString()).put("type", "pos").put("id", id).put("name", d.name)
                follows.filter { it.second == id }.forEach { push(it.first, msg) }
                ok
            }
            path == "/api/subscribe" -> {
                follows.add(id to toId)
                devices[toId]?.let { d ->
                    push(id, JSONObject().put("type", "track").put("id", toId).put("name", d.name)
                        .put("points", JSONArray(recent(d))))
                }
                ok
            }
            path == "/api/unsubscribe" -> { follows.remove(id to toId); ok }
            path == "/api/marker" -> {
                val m = JSONObject().put("type", "marker").put("id", id).put("toId", toId)
                    .put("setBy", devices[id]?.name.orEmpty())
                    .put("lat", body.getDouble("lat")).put("lon", body.getDouble("lon")).put("ts", System.currentTimeMillis())
                markers[id to toId] = m
                push(id, m); push(toId, m)
                ok
            }
            path == "/api/marker/remove" -> {
                markers.remove(id to toId)
                val m = JSONObject().put("type", "marker_remove").put("id", id).put("toId", toId)
                push(id, m); push(toId, m)
                ok
            }
            path == "/api/my" -> {
                val d = devices[query["id"]] ?: return notFound
                val o = JSONObject().put("id", d.id).put("name", d.name).put("code", d.code)
                    .put("online", sockets.containsKey(d.id))
                d.points.lastOrNull()?.let { p -> p.keys().forEach { k -> o.put(k, p.get(k)) } }
                json(o)
            }
            path == "/api/resolve" -> {
                val d = devices.values.firstOrNull { it.code == query["code"] } ?: return notFound
                json(JSONObject().put("id", d.id).put("name", d.name))
            }
            path.startsWith("/update/") -> {
                val f = File(updateDir, path.removePrefix("/update/"))
                if (!f.isFile || f.parentFile.canonicalFile != updateDir.canonicalFile) notFound
                else MockResponse().setBody(Buffer().write(f.readBytes()))
            }
            else -> notFound
        }
    }

    private fun socket(id: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubServer) { device(id); sockets[id] = webSocket }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(webSocket) }
        private fun drop(ws: WebSocket) = synchronized(this@StubServer) { if (sockets[id] === ws) sockets.remove(id) }
    })
}

fun main(args: Array<String>) {
    val port = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("BELBEMEX stub server: http://127.0.0.1:$port")
    Thread.currentThread().join()
}
