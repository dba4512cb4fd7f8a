package com.google.ads.mediation.mobilefuse

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseBannerAd
import com.mobilefuse.sdk.StabilityHelper
import org.json.JSONObject

fun AdMobError(code: Int, message: String): AdError =
    AdError(code, message, "com.google.ads.mediation.mobilefuse")

/**
 * Any value other than a case-insensitive "true" yields false; null only when the parameter is
 * absent or unreadable.
 */
fun MediationAdConfiguration.getBooleanParamOrNull(paramName: String): Boolean? {
    return getParamOrNull(paramName)?.toBoolean()
}

fun MediationAdConfiguration.getParamOrNull(paramName: String): String? {
    return try {
        serverParameters?.getParamOrNull(paramName)
    } catch (e: Throwable) {
        // Failures while reading parameters are logged and treated as an absent value, so callers
        // only ever see null.
        StabilityHelper.logException(this, e)
        null
    }
}

fun MediationConfiguration.getParamOrNull(paramName: String): String? =
    try {
        serverParameters?.getParamOrNull(paramName)
    } catch (e: Throwable) {
        StabilityHelper.logException(this, e)
        null
    }

//#region Bundle extensions

/**
 * Reads the param directly from the bundle, or else from the JSON stored under "parameter".
 */
private fun Bundle.getParamOrNull(paramName: String): String? {
    return try {
        if (this.containsKey(paramName)) {
            getString(paramName)
        } else {
            // With no direct key and no "parameter" JSON string, the result is null rather than an
            // error; malformed JSON throws and is caught below.
            val paramsString = this.getString("parameter") ?: return null
            val paramsJsonObject = JSONObject(paramsString)
            if (paramsJsonObject.has(paramName)) {
                paramsJsonObject.getString(paramName)
            } else {
                null
            }
        }
    } catch (e: Throwable) {
        StabilityHelper.logException(this, e)
        null
    }
}

//#endregion

//#region Field Extensions

val MediationConfiguration.appKeyOrNull: String?
    get() = getParamOrNull(MobileFuseHelper.PARAM_NAME_APP_KEY)

val MediationAdConfiguration.appKeyOrNull: String?
    get() = getParamOrNull(MobileFuseHelper.PARAM_NAME_APP_KEY)

val MediationAdConfiguration.placementIdOrNull: String?
    get() = getParamOrNull(MobileFuseHelper.PARAM_NAME_PLACEMENT_ID)

val MediationAdConfiguration.initiallyMutedOrNull: Boolean?
    get() = getBooleanParamOrNull(MobileFuseHelper.PARAM_NAME_INITIALLY_MUTED)

//#endregion

//#region Mediation Helpers

/**
 * This method is used by rewarded / interstitial / banner ad loading methods to init the
 * MobileFuse SDK. If the app key or placement id is missing, the ad load callback is called with
 * an error. Otherwise the SDK is initialized and [sdkInitSuccessBlock] is called with the
 * placement id on success, or the ad load callback is called with an error on failure.
 */
internal fun MobileFuseAdapter.initializeSdkForAdLoad(
    adConfiguration: MediationAdConfiguration,
    adLoadCallback: MediationAdLoadCallback<*, *>,
    sdkInitSuccessBlock: (placementId: String) -> Unit
) {
    val context = adConfiguration.context
    val appKey = adConfiguration.appKeyOrNull
    val placementId = adConfiguration.placementIdOrNull
    // A blank value counts as missing, and both the app key and the placement id are reported with
    // the same app ID error code.
    if (appKey.isNullOrBlank() || placementId.isNullOrBlank()) {
        val adRequestError = AdMobError(AdRequest.ERROR_CODE_APP_ID_MISSING, "Missing App ID")
        adLoadCallback.onFailure(adRequestError)
        return
    }

    // The callback may run synchronously when the key is already initialized, or later from the
    // SDK init listener.
    MobileFuseHelper.initSdk(context, appKey) { isSuccess ->
        // SDK already initialized or init successful
        if (isSuccess) {
            sdkInitSuccessBlock(placementId)
        } else {
            // Init failed
            val adRequestError = AdMobError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "MobileFuse SDK initialization error")
            adLoadCallback.onFailure(adRequestError)
        }
    }
}

//#endregion

//#region Misc

val AdSize.mobileFuseAdSize: MobileFuseBannerAd.AdSize
    get() {
        val w = width
        val h = height

        return when {
            w == 320 && h == 50 -> MobileFuseBannerAd.AdSize.BANNER_320x50
            w == 300 && h == 50 -> MobileFuseBannerAd.AdSize.BANNER_300x50
            w == 300 && h == 250 -> MobileFuseBannerAd.AdSize.BANNER_300x250
            w == 728 && h == 90 -> MobileFuseBannerAd.AdSize.BANNER_728x90
            // Try to find similar compatible size
            w.toFloat() / h < 3f -> MobileFuseBannerAd.AdSize.BANNER_300x250
            // Only wide strips with a ratio of at least 3 reach here; over 520 wide, for example
            // 600x60, maps to the leaderboard and narrower ones to 320x50.
            w > 520 -> MobileFuseBannerAd.AdSize.BANNER_728x90
            else -> MobileFuseBannerAd.AdSize.BANNER_320x50
        }
    }

/**
 * The purpose of this extension is to unify the error callback for no fulfilled
 * ad requests.
 */
internal fun MediationAdLoadCallback<*, *>.onAdNotFilledFailure() {
    val error = AdMobError(AdRequest.ERROR_CODE_NO_FILL, "Can't load MobileFuse Ad due no fill")
    onFailure(error)
}

/**
 * The purpose of this extension is to unify the error callback for internal ad
 * request errors.
 */
internal fun MediationAdLoadCallback<*, *>.onAdapterInternalFailure() {
    val error =
        AdMobError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Can't load MobileFuse Ad internal error")
    onFailure(error)
}

//#endregion

//#region Version info extensions

val MobileFuseAdapter.mobileFuseSdkVersionInfo: VersionInfo
    get() {
        return try {
            val sdkVersion = MobileFuse.getSdkVersion()
            // Only the part before the first '-' is parsed, so a string like "1.2.3-beta" gives 1,
            // 2 and 3; a non-numeric part throws and falls back to 0.0.0.
            val versionString = sdkVersion.split("-").first() // Without suffix after '-'
            val split = versionString.split(".")
            if (split.size >= 3) {
                VersionInfo(split[0].toInt(), split[1].toInt(), split[2].toInt())
            } else {
                // Fewer than three numeric parts cannot form a version, so 0.0.0 is reported
                // instead of throwing.
                VersionInfo(0, 0, 0)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            VersionInfo(0, 0, 0)
        }
    }

val MobileFuseAdapter.adapterVersionInfo: VersionInfo
    get() {
        return try {
            val versionString = "1.7.4.0".split("-").first()
            val split = versionString.split(".")

            if (split.size >= 4) {
                val major = split[0].toInt()
                val minor = split[1].toInt()
                // The 3rd and 4th parts are combined into the patch value
                val patch = split[2].toInt() * 100 + split[3].toInt()
                return VersionInfo(major, minor, patch)
            }
            VersionInfo(0, 0, 0)
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            VersionInfo(0, 0, 0)
        }
    }

//#endregion
