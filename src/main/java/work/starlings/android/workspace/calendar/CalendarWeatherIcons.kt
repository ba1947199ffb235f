/*
 * Turns a forecast symbol string into a Material outlined ImageVector through a single lookup; the
 * object holds no state.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.Thunderstorm
import androidx.compose.material.icons.outlined.Umbrella
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.WbCloudy
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

// Maps weather symbol names onto the closest Material outlined icon;
// unknown symbols fall back to a cloud.
object CalendarWeatherIcons {
    /**
     * Matching is exact, so different casing or extra spaces fall through to the cloud. Several
     * symbols share an icon: rain and sun-with-rain both give WaterDrop, and sleet and snow both
     * give AcUnit.
     */
    fun icon(symbol: String): ImageVector = when (symbol) {
        "sun.max" -> Icons.Outlined.WbSunny
        "cloud.drizzle" -> Icons.Outlined.Grain
        "cloud.sleet" -> Icons.Outlined.AcUnit
        "cloud.heavyrain" -> Icons.Outlined.Umbrella
        "cloud.rain" -> Icons.Outlined.WaterDrop
        "cloud.sun.rain" -> Icons.Outlined.WaterDrop
        "cloud.snow" -> Icons.Outlined.AcUnit
        "cloud.bolt.rain" -> Icons.Outlined.Thunderstorm
        "cloud.fog" -> Icons.Outlined.Air
        "cloud.sun" -> Icons.Outlined.WbCloudy
        "cloud" -> Icons.Outlined.Cloud
        else -> Icons.Outlined.Cloud
    }
}
