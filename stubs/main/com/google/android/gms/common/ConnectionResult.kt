// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-base): the availability codes the app reads.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
}
