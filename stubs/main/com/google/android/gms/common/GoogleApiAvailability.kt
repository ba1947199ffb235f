// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability
// (play-services-base). Google Play services can't run here; these stand-ins take its place, so
// they report it present at any version.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        fun getInstance(): GoogleApiAvailability = instance
    }
}
