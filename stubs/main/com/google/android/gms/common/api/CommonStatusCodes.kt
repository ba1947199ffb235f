// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes
// (play-services-base): the status codes the app reads.
package com.google.android.gms.common.api

object CommonStatusCodes {
    const val CANCELED = 16
}
