/*
 * Fixed set of navigation tabs, each pairing a display label with an outlined Material icon;
 * iterating the entries follows the declaration order below.
 */
package kr.evberix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Feed
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String, val icon: ImageVector) {
  HOME("홈", Icons.Outlined.Home),
  PEOPLE("인맥", Icons.Outlined.PeopleOutline),
  /**
   * AutoMirrored icons flip horizontally in right-to-left layouts, unlike the plain outlined ones.
   */
  CHAT("대화", Icons.AutoMirrored.Outlined.Chat),
  GRAPH("관계망", Icons.Outlined.Hub),
  UPDATES("근황", Icons.AutoMirrored.Outlined.Feed),
}
