// Stand-in for the Google Mobile Ads SDK's mediation API, which no registry serves: the host creates
// the Adapter by class name and calls it; only what the adapter, the example and the tests call.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize

abstract class Adapter {
    abstract fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    )

    abstract fun getVersionInfo(): VersionInfo

    abstract fun getSDKVersionInfo(): VersionInfo

    /**
     * Abstract in this stub, so every adapter must implement all three load methods; in the Google
     * Mobile Ads SDK they have default bodies that fail the load as an unsupported format.
     */
    abstract fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    )

    abstract fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    )

    abstract fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    )
}

class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int) {
    override fun toString() = "$majorVersion.$minorVersion.$microVersion"
}

class MediationConfiguration(val serverParameters: Bundle)

open class MediationAdConfiguration(val context: Context, val serverParameters: Bundle)

class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle, val adSize: AdSize) :
    MediationAdConfiguration(context, serverParameters)

class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)

class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
    fun onInitializationFailed(error: String)
}

interface MediationAdLoadCallback<AdT, CallbackT> {
    fun onSuccess(ad: AdT): CallbackT
    fun onFailure(adError: AdError)
}

interface MediationBannerAd {
    fun getView(): View
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationRewardedAd {
    fun showAd(context: Context)
}

interface MediationAdCallback {
    fun reportAdImpression()
    fun reportAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

interface MediationBannerAdCallback : MediationAdCallback

interface MediationInterstitialAdCallback : MediationAdCallback {
    fun onAdFailedToShow(adError: AdError)
}

interface MediationRewardedAdCallback : MediationInterstitialAdCallback {
    fun onUserEarnedReward()
}
