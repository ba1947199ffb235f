/*
 * Maps reaction emoji, the raised hand and guest clients to Material vector icons. Reactions are
 * looked up in a fixed four-entry map. Clients are resolved by their app string. The device is
 * checked only for ios, where "tablet" picks a tablet icon. Any other app value falls back to a
 * help icon.
 */
package work.starlings.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.TabletMac
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.ui.graphics.vector.ImageVector

/** Materiálové ikony pre reakcie, zdvihnutú ruku a klientov. */
object StarlingsIcons {

    /** 👍 ❤️ 😂 🎉. */
    val reaction: Map<String, ImageVector> = mapOf(
        "👍" to Icons.Filled.ThumbUp,
        "❤️" to Icons.Filled.Favorite,
        "😂" to Icons.Outlined.SentimentSatisfied,
        "🎉" to Icons.Filled.Celebration,
    )

    /** Ikona zdvihnutej ruky. */
    val hand: ImageVector = Icons.Filled.PanTool

    /** Klient podľa aplikácie a zariadenia. Neznáma aplikácia dostane ikonu otáznika. */
    fun client(client: GuestClient): ImageVector = when (client.app) {
        "android" -> Icons.Filled.Smartphone
        "ios" -> if (client.device == "tablet") Icons.Filled.TabletMac else Icons.Filled.Smartphone
        "mac" -> Icons.Filled.Computer
        "web" -> Icons.Filled.Language
        else -> Icons.Outlined.HelpOutline
    }

    /**
     * Returns null for any emoji that is not one of the four keys, so callers must handle a
     * missing icon. Matching is exact string equality, so a heart with a different variation
     * selector also returns null.
     */
    fun reaction(emoji: String): ImageVector? = reaction[emoji]
}
