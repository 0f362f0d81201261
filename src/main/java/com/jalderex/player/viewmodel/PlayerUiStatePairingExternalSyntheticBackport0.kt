/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.jalderex.player.viewmodel

internal class PlayerUiStatePairingExternalSyntheticBackport0 {
}
