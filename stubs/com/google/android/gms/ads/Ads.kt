// Stand-in for the Google Mobile Ads SDK, which no registry serves: only what the adapter calls.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)

object AdRequest {
    const val ERROR_CODE_INTERNAL_ERROR = 0
    const val ERROR_CODE_NO_FILL = 3
    const val ERROR_CODE_APP_ID_MISSING = 8
}

class AdSize(val width: Int, val height: Int)
