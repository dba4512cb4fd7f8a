// Stand-in for the MobileFuse SDK, which no registry serves: no network and no ad is drawn. System
// properties give its answers: mobilefuse.rejectedAppKeys, mobilefuse.unfilledPlacements and
// mobilefuse.failingPlacements (comma-separated), and mobilefuse.sdkVersion.
package com.mobilefuse.sdk

import android.content.Context
import android.view.View

private fun listed(property: String, value: String) = value in System.getProperty(property, "").split(",")

object MobileFuse {
    fun init(context: Context, appKey: String, listener: SdkInitListener) =
        if (listed("mobilefuse.rejectedAppKeys", appKey)) listener.onInitError() else listener.onInitSuccess()

    fun getSdkVersion(): String = System.getProperty("mobilefuse.sdkVersion", "1.7.4")
}

interface SdkInitListener {
    fun onInitSuccess()
    fun onInitError()
}

object StabilityHelper {
    fun logException(source: Any, throwable: Throwable) = System.err.println("MobileFuse: $source: $throwable")
}

interface AdListener {
    fun onAdLoaded()
    fun onAdNotFilled()
    fun onAdError()
    fun onAdRendered()
    fun onAdClicked()
    fun onAdClosed()
    fun onUserEarnedReward()
}

interface MobileFuseAd {
    fun setListener(listener: AdListener)
    fun setMuted(muted: Boolean)
    fun loadAd()
}

/** Reports an unfilled or failing placement to [listener]; true when the ad loads. */
private fun loads(placementId: String, listener: AdListener?) = when {
    listed("mobilefuse.unfilledPlacements", placementId) -> false.also { listener?.onAdNotFilled() }
    listed("mobilefuse.failingPlacements", placementId) -> false.also { listener?.onAdError() }
    else -> true
}

/** A loaded banner is rendered at once; a click on it is reported. */
class MobileFuseBannerAd(context: Context, private val placementId: String, private val adSize: AdSize) :
    View(context), MobileFuseAd {
    enum class AdSize { BANNER_320x50, BANNER_300x50, BANNER_300x250, BANNER_728x90 }

    private var listener: AdListener? = null
    private var muted = false

    override fun setListener(listener: AdListener) { this.listener = listener }

    override fun setMuted(muted: Boolean) { this.muted = muted }

    override fun loadAd() {
        if (!loads(placementId, listener)) return
        setOnClickListener { listener?.onAdClicked() }
        listener?.onAdLoaded()
        println("MobileFuse banner $placementId ${adSize.name.substringAfter('_')} muted=$muted")
        listener?.onAdRendered()
    }
}

/** A shown ad plays through at once and is then no longer loaded. */
abstract class MobileFuseFullscreenAd(private val kind: String, private val placementId: String) : MobileFuseAd {
    private var listener: AdListener? = null
    private var muted = false
    private var loaded = false

    override fun setListener(listener: AdListener) { this.listener = listener }

    override fun setMuted(muted: Boolean) { this.muted = muted }

    override fun loadAd() {
        loaded = loads(placementId, listener)
        if (loaded) listener?.onAdLoaded()
    }

    fun isLoaded() = loaded

    fun showAd() {
        if (!loaded) return
        loaded = false
        println("MobileFuse $kind $placementId muted=$muted")
        listener?.onAdRendered()
        if (this is MobileFuseRewardedAd) listener?.onUserEarnedReward()
        listener?.onAdClosed()
    }
}

class MobileFuseInterstitialAd(context: Context, placementId: String) : MobileFuseFullscreenAd("interstitial", placementId)

class MobileFuseRewardedAd(context: Context, placementId: String) : MobileFuseFullscreenAd("rewarded", placementId)
