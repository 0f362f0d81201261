/*
 * STAND-IN for the signage server, which can't be had here. One process on 127.0.0.1 (OkHttp's
 * mockwebserver3 with a Dispatcher) serving:
 *   /ws/player     the WebSocket that WebSocketManager speaks to (events: README)
 *   /uploads/PATH  media files from a folder and its subfolders
 *   /player        a placeholder player page
 *   /admin/...     the operator's side: pair, playlist, screen, command, unpair (POST, JSON bodies)
 * Start: see the README. It logs what it receives and sends.
 */
package com.jalderex.player.stub

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

class StubSignageServer(private val mediaDir: File) : Dispatcher() {

    class Device(val id: String) {
        @Volatile var socket: WebSocket? = null
        var resolution = ""
        var code = ""
        var paired = false
        var screenName = ""
        var token = ""
        var playlist: JSONObject? = null
        var heartbeats = 0
    }

    val devices = ConcurrentHashMap<String, Device>()
    private val server = MockWebServer().also { it.dispatcher = this }
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun stop() = server.close()

    // --- operator's side ---

    /** Pairs the unpaired device showing [code]; null when no device shows it. */
    fun pair(code: String, screenName: String, playlist: JSONObject?): Device? {
        val device = devices.values.find { !it.paired && it.code == code } ?: return null
        device.paired = true
        device.screenName = screenName
        device.token = UUID.randomUUID().toString()
        device.playlist = playlist
        device.code = ""
        sendPaired(device)
        return device
    }

    fun pushPlaylist(device: Device, playlist: JSONObject) {
        device.playlist = playlist
        send(device, JSONObject().put("event", "playlist").put("playlist", playlist))
    }

    /** Sends screen data: {"screen": {..., "hardwareSettings": {...}}} or {"hardwareSettings": {...}}. */
    fun pushScreen(device: Device, screenData: JSONObject) = send(device, screenData.put("event", "screen"))

    fun sendCommand(device: Device, command: String, payload: JSONObject?) =
        send(device, JSONObject().put("event", "command").put("command", command).putOpt("payload", payload))

    fun unpair(device: Device) {
        device.paired = false
        device.token = ""
        device.playlist = null
        send(device, JSONObject().put("event", "unpaired"))
    }

    // --- the device's side ---

    private fun received(webSocket: WebSocket, msg: JSONObject) {
        val device = devices.getOrPut(msg.optString("deviceId")) { Device(msg.optString("deviceId")) }
        when (msg.optString("event")) {
            "register" -> {
                device.socket = webSocket
                device.resolution = msg.optString("resolution")
                if (device.paired) sendPaired(device) else newSession(device)
            }
            "heartbeat" -> device.heartbeats++
            "refresh_code" -> if (!device.paired) newSession(device)
        }
    }

    private fun newSession(device: Device) {
        var code: String
        do {
            code = "%06d".format(random.nextInt(1_000_000))
        } while (devices.values.any { it.code == code })
        device.code = code
        send(
            device, JSONObject().put("event", "session").put("pairingCode", code)
                .put("pairUrl", "$baseUrl/pair?code=$code")
                .put("expiresAt", System.currentTimeMillis() + 10 * 60_000L)
        )
    }

    private fun sendPaired(device: Device) = send(
        device, JSONObject().put("event", "paired").put("screenName", device.screenName)
            .put("authToken", device.token).put("playlist", device.playlist ?: JSONObject.NULL)
    )

    private fun send(device: Device, msg: JSONObject) {
        log("-> ${device.id}: $msg")
        device.socket?.send(msg.toString())
    }

    // --- HTTP ---

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        log("<- ${request.method} $path")
        return when {
            path == "/ws/player" -> MockResponse.Builder().webSocketUpgrade(DeviceSocket()).build()
            path.startsWith("/uploads/") -> media(request.url.pathSegments.drop(1).joinToString("/"))
            path == "/player" -> respond(200, "text/html", "<!DOCTYPE html><title>Player</title><p>Stub signage server</p>")
            path.startsWith("/admin/") && request.method == "POST" -> try {
                admin(path.removePrefix("/admin/"), JSONObject(request.body?.utf8() ?: "{}"))
            } catch (e: JSONException) {
                respond(400, "application/json", JSONObject().put("error", e.message).toString())
            }
            else -> respond(404, "text/plain", "not found")
        }
    }

    private fun admin(call: String, body: JSONObject): MockResponse {
        log("<- operator $call $body")
        if (call == "pair") {
            val device = pair(body.getString("code"), body.optString("screenName", "Screen"), body.optJSONObject("playlist"))
                ?: return respond(404, "application/json", """{"error":"no device shows that code"}""")
            return respond(200, "application/json", JSONObject().put("deviceId", device.id).put("authToken", device.token).toString())
        }
        val device = devices[body.getString("deviceId")] ?: return respond(404, "application/json", """{"error":"unknown device"}""")
        when (call) {
            "playlist" -> pushPlaylist(device, body.getJSONObject("playlist"))
            "screen" -> pushScreen(device, body.apply { remove("deviceId") })
            "command" -> sendCommand(device, body.getString("command"), body.optJSONObject("payload"))
            "unpair" -> unpair(device)
            else -> return respond(404, "application/json", """{"error":"unknown call"}""")
        }
        return respond(200, "application/json", """{"ok":true}""")
    }

    private fun media(name: String): MockResponse {
        val file = File(mediaDir, name)
        if (!file.isFile) return respond(404, "text/plain", "not found")
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
        return MockResponse.Builder().code(200).setHeader("Content-Type", type).body(Buffer().write(file.readBytes())).build()
    }

    private fun respond(code: Int, type: String, body: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build()

    private inner class DeviceSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = log("device socket open")

        override fun onMessage(webSocket: WebSocket, text: String) {
            log("<- $text")
            try {
                received(webSocket, JSONObject(text))
            } catch (e: JSONException) {
                log("skipped: ${e.message}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = log("device socket failed: $t")
    }

    private fun log(line: String) = println("[stub] $line")
}

/** Usage: StubSignageServer PORT MEDIA_DIR */
fun main(args: Array<String>) {
    val server = StubSignageServer(File(args.getOrElse(1) { "." }))
    server.start(args.getOrElse(0) { "8099" }.toInt())
    println("[stub] listening on ${server.baseUrl}, media from ${File(args.getOrElse(1) { "." }).absolutePath}")
    Thread.currentThread().join()
}
