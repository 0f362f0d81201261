/*
 * Keeps one WebSocket to the signage server open for the player and turns its JSON text frames
 * into calls on a SignageSocketListener. connect stores the device id and resolution and opens the
 * socket; each successful open sends a register frame with them before reporting onConnected.
 * Incoming frames are routed by their event field in dispatch, and sendHeartbeat and refreshCode
 * write frames to the current socket. A failure or close of the current socket reports the loss
 * and schedules a new open three seconds later on a daemon timer, unless disconnect has set the
 * closed flag.
 */
package com.jalderex.player.network

import java.util.Timer
import kotlin.concurrent.schedule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Native connection to the signage server: one WebSocket at `<server>/ws/player` carrying JSON
 * text frames, one event each (`{"event": name, ...fields}`; the README lists them).
 * The device registers on open; after a failure, or a close that [disconnect] did not ask for,
 * the connection is reported lost and opened again a few seconds later.
 */
class WebSocketManager(url: String, private val listener: SignageSocketListener) {

    interface SignageSocketListener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onSessionInitialized(pairingCode: String, pairUrl: String, expiresAt: Long)
        fun onDevicePaired(screenName: String, playlistJson: String?, authToken: String?)
        fun onPlaylistUpdated(playlistJson: String)
        fun onScreenUnpaired()
        fun onRemoteCommandReceived(command: RemoteCommand, payload: JSONObject?)
        fun onScreenUpdated(screenData: JSONObject)
        fun onError(message: String)
    }

    private val socketUrl = url.trimEnd('/').replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws") + "/ws/player"
    private val client = OkHttpClient()
    /**
     * A daemon timer thread, so a pending retry does not keep the JVM running.
     */
    private val retryTimer = Timer("socket-retry", true)

    /**
     * Both are volatile because OkHttp callbacks and the retry timer run on other threads; socket
     * is the one connection whose events count, and callbacks of an older socket are ignored by
     * comparing against it.
     */
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false
    /**
     * Kept from connect so that each reopen registers with the same values.
     */
    private var deviceId = ""
    private var resolution = ""

    fun connect(deviceId: String, resolution: String) {
        this.deviceId = deviceId
        this.resolution = resolution
        closed = false
        open()
    }

    fun sendHeartbeat(deviceId: String) {
        send("heartbeat", JSONObject().put("deviceId", deviceId))
    }

    fun refreshCode(deviceId: String) {
        send("refresh_code", JSONObject().put("deviceId", deviceId))
    }

    fun disconnect() {
        // The flag is set before close, so the onClosed this close brings finds closed true in
        // lost and neither reports a loss nor reopens; cancelling the timer drops a reopen already
        // queued.
        closed = true
        retryTimer.cancel()
        socket?.close(1000, "disconnect")
    }

    /**
     * Defaults to the current socket, while onOpen passes its own; nothing is sent when there is
     * no socket. The event name is put into the caller's object before it is serialised.
     */
    private fun send(event: String, fields: JSONObject, to: WebSocket? = socket) {
        to?.send(fields.put("event", event).toString())
    }

    private fun open() {
        socket = client.newWebSocket(Request.Builder().url(socketUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                send("register", JSONObject().put("deviceId", deviceId).put("resolution", resolution), webSocket)
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    dispatch(JSONObject(text))
                } catch (_: JSONException) {
                    // Not an event: skipped
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close frame with a normal close, which completes the close
                // handshake so onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(webSocket, "closed ($code) $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Checked before onError as well, so a failure of a replaced socket or one during
                // disconnect reports no error.
                if (closed || webSocket !== socket) return
                listener.onError(t.message ?: t.toString())
                lost(webSocket, "failure")
            }
        })
    }

    private fun lost(webSocket: WebSocket, reason: String) {
        // Only the current socket's end counts, so a stale socket closing after a reopen cannot
        // schedule a second connection; each counted loss schedules one open after 3000 ms.
        if (closed || webSocket !== socket) return
        listener.onDisconnected(reason)
        retryTimer.schedule(3000L) { if (!closed) open() }
    }

    private fun dispatch(msg: JSONObject) {
        // A frame without an event, or with an unknown one, matches no branch and is ignored;
        // optString gives an empty string for a missing field.
        when (msg.optString("event")) {
            "session" -> listener.onSessionInitialized(
                msg.optString("pairingCode"), msg.optString("pairUrl"), msg.optLong("expiresAt")
            )
            "paired" -> listener.onDevicePaired(
                msg.optString("screenName"),
                msg.optJSONObject("playlist")?.toString(),
                msg.optString("authToken").ifEmpty { null }
            )
            "playlist" -> msg.optJSONObject("playlist")?.let { listener.onPlaylistUpdated(it.toString()) }
            "unpaired" -> listener.onScreenUnpaired()
            "screen" -> listener.onScreenUpdated(msg)
            "command" -> RemoteCommand.entries.find { it.name.equals(msg.optString("command"), ignoreCase = true) }
                ?.let { listener.onRemoteCommandReceived(it, msg.optJSONObject("payload")) }
        }
    }
}
