/*
 * Connects the mediation host to the MobileFuse SDK. The host first initializes the adapter with
 * every configured app key. Each load method then picks a MobileFuse ad class and passes it to
 * loadAd, which creates the ad, wires its listener and starts loading. On load the adapter gives
 * itself to the host as the ad and keeps the callback object the host returns. That object then
 * gets every impression, click, open, close and reward the listener forwards, and getView and
 * showAd use the ad stored by that load.
 */
package com.google.ads.mediation.mobilefuse

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mediation.*
import com.mobilefuse.sdk.*

/**
 * Created by the Google Mobile Ads SDK by class name. Each ad load gets its own adapter, which is then
 * the loaded banner, interstitial or rewarded ad.
 */
class MobileFuseAdapter : Adapter(), MediationBannerAd, MediationInterstitialAd, MediationRewardedAd {

    // Set before the listener is attached, because onAdRendered checks its type to tell a
    // full-screen ad from a banner.
    private var ad: MobileFuseAd? = null
    // Null until onAdLoaded, so events that arrive earlier are dropped by the safe calls.
    private var adCallback: MediationAdCallback? = null

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        // Keys "a", none, " " and "a" give {"a"}; the tests expect an empty set to end in
        // onInitializationFailed.
        val appKeys = mediationConfigurations.mapNotNull { it.appKeyOrNull }.filterNot { it.isBlank() }.toSet()
        MobileFuseHelper.initSdkWithMultipleAppKeys(context, appKeys) { isSuccess ->
            if (isSuccess) {
                initializationCompleteCallback.onInitializationSucceeded()
            } else {
                initializationCompleteCallback.onInitializationFailed("MobileFuse SDK initialization error")
            }
        }
    }

    override fun getVersionInfo(): VersionInfo = adapterVersionInfo

    override fun getSDKVersionInfo(): VersionInfo = mobileFuseSdkVersionInfo

    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) = loadAd(adConfiguration, callback) {
        MobileFuseBannerAd(adConfiguration.context, it, adConfiguration.adSize.mobileFuseAdSize)
    }

    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) = loadAd(adConfiguration, callback) { MobileFuseInterstitialAd(adConfiguration.context, it) }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) = loadAd(adConfiguration, callback) { MobileFuseRewardedAd(adConfiguration.context, it) }

    private fun loadAd(
        adConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<in MobileFuseAdapter, out MediationAdCallback>,
        createAd: (placementId: String) -> MobileFuseAd
    ) = initializeSdkForAdLoad(adConfiguration, adLoadCallback) { placementId ->
        try {
            // Anything thrown while creating, configuring or loading the ad becomes an internal
            // failure in the catch below, including listener calls made synchronously inside
            // loadAd.
            val mobileFuseAd = createAd(placementId)
            ad = mobileFuseAd
            mobileFuseAd.setListener(object : AdListener {
                override fun onAdLoaded() {
                    adCallback = adLoadCallback.onSuccess(this@MobileFuseAdapter)
                }

                override fun onAdNotFilled() = adLoadCallback.onAdNotFilledFailure()

                override fun onAdError() = adLoadCallback.onAdapterInternalFailure()

                override fun onAdRendered() {
                    // A full-screen ad opens as it is rendered; a banner only shows.
                    if (ad is MobileFuseFullscreenAd) adCallback?.onAdOpened()
                    adCallback?.reportAdImpression()
                }

                override fun onAdClicked() {
                    adCallback?.reportAdClicked()
                }

                override fun onAdClosed() {
                    adCallback?.onAdClosed()
                }

                override fun onUserEarnedReward() {
                    (adCallback as? MediationRewardedAdCallback)?.onUserEarnedReward()
                }
            })
            // Applied only when the configuration carries a value, and before loadAd; otherwise
            // the ad keeps its own default.
            adConfiguration.initiallyMutedOrNull?.let { mobileFuseAd.setMuted(it) }
            mobileFuseAd.loadAd()
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            adLoadCallback.onAdapterInternalFailure()
        }
    }

    // Valid only after a banner load: with a full-screen ad or no ad the cast throws.
    override fun getView(): View = ad as View

    override fun showAd(context: Context) {
        // A rewarded callback is also an interstitial callback, so both full-screen formats report
        // a failed show. As the tests expect, a second show after the ad has played fails this
        // way, and nothing is reported when no load succeeded.
        val fullscreenAd = ad as? MobileFuseFullscreenAd
        if (fullscreenAd?.isLoaded() == true) {
            fullscreenAd.showAd()
        } else {
            (adCallback as? MediationInterstitialAdCallback)?.onAdFailedToShow(
                AdMobError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "MobileFuse ad is not loaded")
            )
        }
    }
}
