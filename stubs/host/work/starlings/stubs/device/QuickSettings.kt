/*
 * Stand-in for the system UI's Quick Settings panel, the host of the app's tile: Robolectric 4.18.1's
 * TileService shadow lacks the PendingIntent form of startActivityAndCollapse (SDK 34+), which the
 * panel answers by sending the intent and collapsing; here it sends the intent. Used with
 * @Config(shadows = [QuickSettings::class]).
 */
package work.starlings.stubs.device

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class QuickSettings : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}
