/*
 * Drives the player's screen state from socket events. initPlayer shows the cached playlist if the
 * device is paired, opens a WebSocketManager with this object as listener, and starts a heartbeat
 * loop. The listener callbacks save pairing, playlist and hardware settings through ScreenStorage
 * and prefetch media through MediaCache. They publish results through the uiState, isConnected and
 * lastRemoteCommand flows. The stored pairing flag decides which callbacks may change the screen:
 * pairing and error states appear only while the device is unpaired. Before initPlayer,
 * refreshCode does nothing, and onCleared closes the socket.
 */
package com.jalderex.player.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalderex.player.data.MediaCache
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.network.WebSocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlayerViewModel(application: Application) : AndroidViewModel(application), WebSocketManager.SignageSocketListener {

    // Storage & Cache
    val storage = ScreenStorage(application)
    val mediaCache = MediaCache(application)
    /**
     * This is null until initPlayer runs, and every use goes through ?., so earlier calls are
     * silently skipped.
     */
    private var socketManager: WebSocketManager? = null

    // UI State
    private val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Initializing)
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    // WebSocket Connectivity state
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Remote commands
    private val _lastRemoteCommand = MutableStateFlow<RemoteCommand?>(null)
    val lastRemoteCommand: StateFlow<RemoteCommand?> = _lastRemoteCommand.asStateFlow()

    /**
     * This is read once at construction, and the same id is sent on connect, on every heartbeat
     * and on code refreshes.
     */
    val deviceId: String = storage.getOrCreateDeviceId()

    fun getEffectiveBackendUrl(fallbackUrl: String = "https://api.signage.example"): String {
        val override = storage.getServerUrlOverride()
        val active = if (!override.isNullOrBlank()) override else fallbackUrl
        
        var clean = active.trim().removeSuffix("/")
        // Drop an explicit port from https URLs
        clean = clean.replace(Regex("^(https://[^/:]+):\\d+"), "$1")
        return clean
    }

    /**
     * A paired device shows ActivePlayback from storage before any socket event arrives. An
     * unpaired device stays Initializing until onSessionInitialized or onError.
     */
    fun initPlayer(resolution: String, backendUrl: String = "https://api.signage.example") {
        val cleanUrl = getEffectiveBackendUrl(backendUrl)

        // If already paired, show the cached playlist right away before the socket connects
        if (storage.isPaired()) {
            val name = storage.getScreenName() ?: "Signage Display"
            val cachedJson = storage.getPlaylistJson()
            _uiState.value = PlayerUiState.ActivePlayback(name, cachedJson)
        }

        socketManager = WebSocketManager(cleanUrl, this)
        socketManager?.connect(deviceId, resolution)

        // Periodic heartbeat loop: send a heartbeat every 2 seconds
        viewModelScope.launch {
            while (isActive) {
                delay(2000)
                socketManager?.sendHeartbeat(deviceId)
            }
        }
    }

    fun refreshCode() {
        socketManager?.refreshCode(deviceId)
    }

    // --- WebSocket Interface Implements ---

    override fun onConnected() {
        _isConnected.value = true
    }

    /**
     * The reason is not kept; observers only see the boolean.
     */
    override fun onDisconnected(reason: String) {
        _isConnected.value = false
    }

    override fun onSessionInitialized(pairingCode: String, pairUrl: String, expiresAt: Long) {
        // Only show the pairing state if the device is NOT paired
        if (!storage.isPaired()) {
            _uiState.value = PlayerUiState.Pairing(
                code = pairingCode,
                pairUrl = pairUrl,
                expiresAt = expiresAt
            )
        }
    }

    /**
     * Pairing and the playlist are stored before the state changes, so a later initPlayer or
     * onPlaylistUpdated finds the device paired. playlistJson may be null, which is stored and
     * shown as is.
     */
    override fun onDevicePaired(screenName: String, playlistJson: String?, authToken: String?) {
        storage.setPaired(true, screenName, authToken)
        storage.savePlaylistJson(playlistJson)

        _uiState.value = PlayerUiState.ActivePlayback(
            screenName = screenName,
            playlistJson = playlistJson
        )

        // Trigger startup asset media preloading into cache
        viewModelScope.launch {
            mediaCache.prefetchPlaylist(playlistJson)
        }
    }

    /**
     * With ActivePlayback, only the playlist is replaced and the name is kept. If the device is
     * paired in another state, playback starts with the stored name. If it is unpaired, the state
     * is unchanged, but the playlist is still saved and prefetched.
     */
    override fun onPlaylistUpdated(playlistJson: String) {
        storage.savePlaylistJson(playlistJson)
        val currentState = _uiState.value
        if (currentState is PlayerUiState.ActivePlayback) {
            // Replace the playlist in the current playback state
            _uiState.value = currentState.copy(playlistJson = playlistJson)
        } else if (storage.isPaired()) {
            // Paired but not yet in playback: switch to playback
            val name = storage.getScreenName() ?: "Signage Display"
            _uiState.value = PlayerUiState.ActivePlayback(
                screenName = name,
                playlistJson = playlistJson
            )
        }

        // Background cache update
        viewModelScope.launch {
            mediaCache.prefetchPlaylist(playlistJson)
        }
    }

    override fun onScreenUnpaired() {
        // Pairing is cleared before a new code is requested, so the resulting onSessionInitialized
        // passes its isPaired check and shows the Pairing state.
        storage.clearPairing()
        socketManager?.refreshCode(deviceId)
        _uiState.value = PlayerUiState.Initializing
    }

    /**
     * The payload is dropped. Because StateFlow skips values equal to the current one, repeating
     * the same command emits nothing new to collectors.
     */
    override fun onRemoteCommandReceived(command: RemoteCommand, payload: JSONObject?) {
        _lastRemoteCommand.value = command
    }

    override fun onScreenUpdated(screenData: JSONObject) {
        // Settings are looked up under "screen" first, then at the top level. Only keys that are
        // present are written. A present but non-numeric "launchDelaySeconds" such as "abc" is
        // stored as 0.
        val screenObj = screenData.optJSONObject("screen")
        val hardwareSettings = screenObj?.optJSONObject("hardwareSettings") ?: screenData.optJSONObject("hardwareSettings")

        if (hardwareSettings != null) {
            if (hardwareSettings.has("autoRestartOnBoot")) {
                storage.setAutoBootEnabled(hardwareSettings.optBoolean("autoRestartOnBoot", true))
            }
            if (hardwareSettings.has("launchDelaySeconds")) {
                storage.setLaunchDelaySeconds(hardwareSettings.optInt("launchDelaySeconds", 0))
            }
            if (hardwareSettings.has("forceRestartOnClose")) {
                storage.setForceRestartEnabled(hardwareSettings.optBoolean("forceRestartOnClose", true))
            }
        }
    }

    override fun onError(message: String) {
        // If device is already paired, do not overwrite the state machine with a network error.
        // This keeps playback active while offline.
        if (storage.isPaired()) return
        _uiState.value = PlayerUiState.Error(message)
    }

    override fun onCleared() {
        super.onCleared()
        // The heartbeat loop needs no explicit stop, because viewModelScope is cancelled along
        // with this call.
        socketManager?.disconnect()
    }
}
