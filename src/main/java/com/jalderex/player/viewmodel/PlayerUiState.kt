/*
 * Defines the four screens the player can show: startup, a pairing code with its link and expiry,
 * playback of a named screen's playlist JSON, or an error message.
 */
package com.jalderex.player.viewmodel

sealed class PlayerUiState {
    object Initializing : PlayerUiState()
    data class Pairing(val code: String, val pairUrl: String, val expiresAt: Long) : PlayerUiState()
    data class ActivePlayback(val screenName: String, val playlistJson: String?) : PlayerUiState()
    data class Error(val message: String) : PlayerUiState()
}
