package com.jalderex.player.ui.theme

import androidx.compose.ui.graphics.Color

/** Muted grey for secondary labels, the label colour of the player's own pages. */
val onSurfaceVariant = Color(0xFF8899A6)
