/*
 * Turns a tile tap into a launch of MainActivity in a new task, with the action's wire value in
 * the launch-action extra, then collapses the Quick Settings shade.
 */
package work.starlings.android.widgets

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import work.starlings.android.MainActivity

/** A Quick Settings tile that opens the app to do [action], as the launcher shortcuts do. */
open class LaunchActionTile(private val action: LaunchAction) : TileService() {
    override fun onClick() {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("work.starlings.android.extra.LAUNCH_ACTION", action.wire)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The request code is the enum ordinal, so each action's tile gets its own
            // PendingIntent.
            startActivityAndCollapse(
                PendingIntent.getActivity(this, action.ordinal, intent, PendingIntent.FLAG_IMMUTABLE),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
