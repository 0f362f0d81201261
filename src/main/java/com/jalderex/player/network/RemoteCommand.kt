package com.jalderex.player.network

/** Commands the signage server may send to a screen; MainActivity carries each out. */
enum class RemoteCommand {
    RELOAD,
    WIPE_CACHE,
    RESTART,
}
