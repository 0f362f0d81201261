/*
 * Runs the player end to end against a StubSignageServer on a local port that serves files from a
 * temporary folder. Before each test the stub starts and its base URL is saved as the server
 * override; waitFor then polls while socket events arrive on other threads. The first test walks
 * through pairing, playlist caching and pruning, hardware settings, remote commands and unpairing.
 * The second keeps a cached playlist through lost connections, and the third checks how the
 * backend URL is chosen.
 */
package com.jalderex.player

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.data.MediaCache
import com.jalderex.player.stub.StubSignageServer
import com.jalderex.player.viewmodel.PlayerUiState
import com.jalderex.player.viewmodel.PlayerViewModel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerConnectionTest {

    @get:Rule
    val media = TemporaryFolder()
    private lateinit var server: StubSignageServer

    @Before
    fun startServer() {
        File(media.root, "a.png").writeBytes(ByteArray(64) { 1 })
        File(media.root, "b.mp4").writeBytes(ByteArray(256) { 2 })
        // Port 0 lets the system pick a free port, and baseUrl is read after start, so the saved
        // override names the port in use.
        server = StubSignageServer(media.root).apply { start(0) }
        storage().serverUrlOverride = server.baseUrl
    }

    @After
    fun stopServer() = server.stop()

    private fun playlist(vararg names: String) =
        JSONObject().put("items", JSONArray(names.map { JSONObject().put("url", "${server.baseUrl}/uploads/$it") }))

    /**
     * Null unless the UI is in the pairing state.
     */
    private fun code(viewModel: PlayerViewModel) = (viewModel.uiState.value as? PlayerUiState.Pairing)?.code

    @Test
    fun pairingPlaylistsSettingsCommandsAndUnpairFromTheActivity() {
        val controller = launchPlayer()
        val viewModel = ViewModelProvider(controller.get())[PlayerViewModel::class.java]
        // Ends once the register frame has reached the stub and a session code has come back to
        // the view model.
        waitFor { code(viewModel) != null }
        val device = server.devices.values.single()
        assertEquals(storage().getOrCreateDeviceId(), device.id)
        assertEquals(device.code, code(viewModel))
        // The registered resolution has the form widthxheight, such as 1920x1080.
        assertTrue(device.resolution.matches(Regex("\\d+x\\d+")))
        waitFor { device.heartbeats > 0 }
        val firstCode = device.code
        viewModel.refreshCode()
        // The refreshed code differs from the first, so the wait ends only when the new session
        // arrives.
        waitFor { code(viewModel) != firstCode }

        // missing.png is in the playlist but not in the media folder, so the stub cannot serve it.
        server.pair(device.code, "Lobby", playlist("a.png", "missing.png", "b.mp4"))
        waitFor { viewModel.uiState.value is PlayerUiState.ActivePlayback }
        assertTrue(storage().isPaired)
        assertEquals("Lobby", storage().screenName)
        assertEquals(device.token, storage().authToken)
        val cache = File(controller.get().filesDir, "offline-media")
        fun cached(name: String) = MediaCache(controller.get()).fileFor("${server.baseUrl}/uploads/$name")
        waitFor { cached("a.png").length() == 64L && cached("b.mp4").length() == 256L }
        // The folder holds exactly the two cached names, so the missing item left no file behind.
        assertEquals(listOf(cached("a.png").name, cached("b.mp4").name).sorted(), cache.list()!!.sorted())

        server.pushPlaylist(device, playlist("b.mp4"))
        // Pushing a playlist without a.png removes its cached file, and the new JSON is both saved
        // and shown by the view model.
        waitFor { !cached("a.png").exists() }
        assertEquals(playlist("b.mp4").toString(), storage().playlistJson)
        assertEquals(storage().playlistJson, (viewModel.uiState.value as PlayerUiState.ActivePlayback).playlistJson)

        // A file changed on the server is fetched again; one of the same name elsewhere has its own
        File(media.root, "b.mp4").writeBytes(ByteArray(32) { 3 })
        File(media.root, "x").mkdir()
        File(media.root, "x/b.mp4").writeBytes(ByteArray(16) { 4 })
        server.pushPlaylist(device, playlist("b.mp4", "x/b.mp4"))
        // The changed file is fetched again and the same name at another path gets its own cache
        // file; lengths 32 and 16 tell them from the 256-byte original.
        waitFor { cached("b.mp4").length() == 32L && cached("x/b.mp4").length() == 16L }

        val hardware = JSONObject().put("autoRestartOnBoot", false).put("launchDelaySeconds", 7)
        server.pushScreen(device, JSONObject().put("screen", JSONObject().put("hardwareSettings", hardware)))
        // The launch delay of 7 arrives in the same screen update as autoRestartOnBoot false, so
        // waiting for it also waits for the boot flag.
        waitFor { storage().launchDelaySeconds == 7 }
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        server.sendCommand(device, "wipe_cache", null)
        waitFor { !cached("b.mp4").exists() }
        val activity = controller.get()
        // The page is moved away first, so only the reload can bring back the server's /player
        // URL; the unknown selfdestruct command in between must be ignored.
        activity.pageView.loadUrl("about:blank")
        server.sendCommand(device, "selfdestruct", null)
        server.sendCommand(device, "reload", null)
        waitFor { shadowOf(activity.pageView).lastLoadedUrl == "${server.baseUrl}/player" }
        server.sendCommand(device, "restart", null)
        // restart recreates the activity, seen as a new instance in the controller.
        waitFor { controller.get() !== activity }

        server.unpair(device)
        waitFor { code(viewModel) != null }
        assertFalse(storage().isPaired)
        // After unpairing, the pairing state returns with a code other than the first and the
        // saved paired flag is cleared.
        assertNotEquals(firstCode, code(viewModel))
        controller.pause().stop().destroy()
    }

    @Test
    fun pairedScreenShowsCachedPlaylistAtOnceAndKeepsItThroughLostConnections() {
        val cached = PlayerUiState.ActivePlayback("Hall", playlist("a.png").toString())
        storage().setPaired(true, "Hall", "token")
        storage().savePlaylistJson(cached.playlistJson)
        val controller = launchPlayer()
        val viewModel = ViewModelProvider(controller.get())[PlayerViewModel::class.java]
        // With pairing and a playlist already saved, the first state right after launch is
        // playback of that cached playlist.
        assertEquals(cached, viewModel.uiState.value)

        waitFor { viewModel.isConnected.value }
        // The stub closes the device's socket with 1001; the player must notice the loss and then
        // reconnect on its own.
        server.devices.values.single().socket!!.close(1001, "going away")
        waitFor { !viewModel.isConnected.value }
        waitFor { viewModel.isConnected.value }
        server.stop()
        waitFor { !viewModel.isConnected.value }
        // Once the server is stopped reconnection cannot succeed, yet the state stays the cached
        // playback.
        assertEquals(cached, viewModel.uiState.value)
        controller.pause().stop().destroy()
    }

    @Test
    fun backendUrlIsSavedServerWithHttpsPortDroppedElseTheGivenOne() {
        val viewModel = PlayerViewModel(RuntimeEnvironment.getApplication())
        storage().serverUrlOverride = "https://screens.example.com:8443/"
        // The :8443 port and the trailing slash are dropped; a blank override then falls back to
        // the URL passed in.
        assertEquals("https://screens.example.com", viewModel.getEffectiveBackendUrl())
        storage().serverUrlOverride = " "
        assertEquals("https://fallback.example", viewModel.getEffectiveBackendUrl("https://fallback.example"))
    }
}
