// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException
// (play-services-base): a failed call with its CommonStatusCodes status.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode")
