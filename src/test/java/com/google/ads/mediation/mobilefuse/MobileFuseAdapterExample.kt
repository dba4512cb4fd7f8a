/*
 * Drives the adapter as a host would, using system properties, and prints each callback as
 * HostCallbacks receives it. One HostCallbacks object serves as the initialization, load and ad
 * callback, so the printed lines follow the order in which the adapter reports events.
 */
package com.google.ads.mediation.mobilefuse

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host for the README: creates the adapter by class name, prints both versions, initializes
 * it with -DappKeys=k1,k2, then loads one ad of -Dformat=banner|interstitial|rewarded with the server
 * parameters of -Dparameter='{...}' (and -DadSize=WxH for a banner), and shows it or clicks the banner.
 */
@RunWith(RobolectricTestRunner::class)
class MobileFuseAdapterExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Needs a no-argument constructor it can call, as creation by class name does.
        val adapter = Class.forName("com.google.ads.mediation.mobilefuse.MobileFuseAdapter")
            .getDeclaredConstructor().newInstance() as Adapter
        println("adapter ${adapter.getVersionInfo()}, SDK ${adapter.getSDKVersionInfo()}")
        val host = HostCallbacks()
        // Without appKeys this is one empty string, which the adapter drops as blank, leaving no
        // key to initialize.
        val appKeys = System.getProperty("appKeys", "").split(",")
        adapter.initialize(context, host, appKeys.map { MediationConfiguration(bundleOf("appKey", it)) })
        // Without a parameter property the run ends after initialization; otherwise its text
        // becomes the only server parameter of the load.
        val parameters = bundleOf("parameter", System.getProperty("parameter") ?: return)
        // An unknown or missing format loads nothing.
        when (System.getProperty("format")) {
            "banner" -> {
                // adSize must be two integers joined by x, such as 300x250; other text throws
                // here.
                val (width, height) = System.getProperty("adSize", "320x50").split("x").map { it.toInt() }
                // host.ad is read right after the call, so a load that reports later leaves it
                // null and the safe call skips the click.
                adapter.loadBannerAd(MediationBannerAdConfiguration(context, parameters, AdSize(width, height)), host.forLoad())
                (host.ad as MediationBannerAd?)?.getView()?.performClick()
            }
            "interstitial" -> {
                adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(context, parameters), host.forLoad())
                (host.ad as MediationInterstitialAd?)?.showAd(context)
            }
            "rewarded" -> {
                adapter.loadRewardedAd(MediationRewardedAdConfiguration(context, parameters), host.forLoad())
                (host.ad as MediationRewardedAd?)?.showAd(context)
            }
        }
    }
}

fun bundleOf(key: String, value: String) = Bundle().apply { putString(key, value) }

/** The host's side of every callback: prints each one it gets and keeps it in [events]. */
class HostCallbacks : InitializationCompleteCallback, MediationAdLoadCallback<Any, HostCallbacks>,
    MediationBannerAdCallback, MediationRewardedAdCallback {
    /**
     * Holds every callback name in order of arrival; the tests compare the whole list.
     */
    val events = mutableListOf<String>()
    var ad: Any? = null

    private fun event(name: String) {
        println(name)
        events += name
    }

    /**
     * The unchecked cast lets this one object be the load callback of every format. onSuccess
     * returns the same object, which is also the banner, interstitial and rewarded ad callback.
     */
    @Suppress("UNCHECKED_CAST")
    fun <AdT, CallbackT> forLoad() = this as MediationAdLoadCallback<AdT, CallbackT>

    override fun onInitializationSucceeded() = event("init succeeded")
    override fun onInitializationFailed(error: String) = event("init failed: $error")
    override fun onSuccess(ad: Any): HostCallbacks = also { this.ad = ad; event("loaded") }
    override fun onFailure(adError: AdError) = event("load failed: ${adError.code} ${adError.message}")
    override fun reportAdImpression() = event("impression")
    override fun reportAdClicked() = event("clicked")
    override fun onAdOpened() = event("opened")
    override fun onAdClosed() = event("closed")
    override fun onAdFailedToShow(adError: AdError) = event("show failed: ${adError.code} ${adError.message}")
    override fun onUserEarnedReward() = event("reward earned")
}
