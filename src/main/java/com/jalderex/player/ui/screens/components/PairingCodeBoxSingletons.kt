/*
 * Provides one shared composable lambda that draws a 16dp refresh icon, tinted with the theme's
 * onSurfaceVariant colour and announced to screen readers as "Refresh Code".
 */
package com.jalderex.player.ui.screens.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalderex.player.ui.theme.onSurfaceVariant

/**
 * As a top-level val, this is a single lambda instance that any icon slot can reuse.
 */
internal val refreshCodeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh Code",
        modifier = Modifier.size(16.dp),
        tint = onSurfaceVariant
    )
}
