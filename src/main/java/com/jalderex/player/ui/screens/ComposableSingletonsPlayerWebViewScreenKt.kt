/*
 * Holds two composable lambdas as fields, so the player screen reuses the same instances. One is a
 * green sans-serif "Server URL" label; the other is bold "Retry Now" text.
 */
package com.jalderex.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Cached composable lambdas used by the player web view screen.
 */
object ComposableSingletonsPlayerWebViewScreenKt {
  internal val serverUrlLabel = @Composable {
          Text("Server URL", fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif, color = Color(0xFF00FF66),)
      }
  
  /**
   * The RowScope receiver lets this be passed directly as a button's content slot.
   */
  internal val retryNowButtonContent: @Composable RowScope.() -> Unit = {
          Text("Retry Now", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,)
      }
  
}
