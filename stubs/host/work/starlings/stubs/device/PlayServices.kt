/*
 * Stand-in for the device's Google Play services app, which the served play-services-base library
 * asks about and which no Robolectric device has: a shadow of GoogleApiAvailability that reports it
 * installed and current. Used with
 * @Config(shadows = [PlayServices::class], instrumentedPackages = ["com.google.android.gms.common"]).
 */
package work.starlings.stubs.device

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class PlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}
