/*
 * Checks the adapter against MobileFuse SDK answers set through mobilefuse.* system properties,
 * reading results from the event list HostCallbacks records. JUnit creates a fresh instance for
 * each test, and so a fresh adapter and host, and clearProperties resets the properties
 * afterwards. Assertions follow the calls directly, relying on every callback arriving before the
 * call returns.
 */
package com.google.ads.mediation.mobilefuse

import android.os.Bundle
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.*
import com.mobilefuse.sdk.MobileFuseBannerAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

// MobileFuseHelper keeps its init states per process, so each test uses app keys of its own.
@RunWith(RobolectricTestRunner::class)
class MobileFuseAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = MobileFuseAdapter()
    private val host = HostCallbacks()

    @After
    fun clearProperties() {
        // These are the four properties the tests set; a new one must be cleared here too or it
        // leaks into later tests.
        for (name in listOf("rejectedAppKeys", "unfilledPlacements", "failingPlacements", "sdkVersion")) {
            System.clearProperty("mobilefuse.$name")
        }
    }

    private fun parameters(appKey: String = "ads", placementId: String = "p1") =
        bundleOf("appKey", appKey).apply { putString("placementId", placementId) }

    private fun loadInterstitial(parameters: Bundle) =
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(context, parameters), host.forLoad())

    @Test
    fun initializeSucceedsWithAnAppKeyAndFailsWithOnlyBlankOnes() {
        // The first call has one usable key beside a configuration with no key; the second has
        // only a blank key, so no key is left to initialize.
        adapter.initialize(context, host, listOf(MediationConfiguration(bundleOf("appKey", "init")), MediationConfiguration(Bundle())))
        adapter.initialize(context, host, listOf(MediationConfiguration(bundleOf("appKey", " "))))
        assertEquals(listOf("init succeeded", "init failed: MobileFuse SDK initialization error"), host.events)
    }

    @Test
    fun versionReports() {
        // Expected with no mobilefuse.sdkVersion set, when the SDK reports 1.7.4.
        assertEquals("1.7.400", adapter.getVersionInfo().toString())
        assertEquals("1.7.4", adapter.getSDKVersionInfo().toString())
    }

    @Test
    fun bannerLoadsRendersAndReportsClicks() {
        // The banner loads and renders inside loadBannerAd, so the impression is recorded before
        // the click.
        adapter.loadBannerAd(MediationBannerAdConfiguration(context, parameters(), AdSize(300, 250)), host.forLoad())
        assertSame(adapter, host.ad)
        adapter.getView().performClick()
        assertEquals(listOf("loaded", "impression", "clicked"), host.events)
    }

    @Test
    fun interstitialShowsOnceThenFailsToShow() {
        loadInterstitial(parameters())
        // The first show plays the ad through and unloads it, so the second fails with internal
        // error code 0.
        adapter.showAd(context)
        adapter.showAd(context)
        assertEquals(listOf("loaded", "opened", "impression", "closed", "show failed: 0 MobileFuse ad is not loaded"), host.events)
    }

    @Test
    fun rewardedShowsAndEarnsReward() {
        adapter.loadRewardedAd(MediationRewardedAdConfiguration(context, parameters()), host.forLoad())
        adapter.showAd(context)
        assertEquals(listOf("loaded", "opened", "impression", "reward earned", "closed"), host.events)
    }

    @Test
    fun serverParameterReading() {
        // appKeyOrNull reads a plain appKey entry or an appKey field of JSON under parameter. JSON
        // that does not parse, or no entry at all, gives null.
        assertEquals("k", MediationConfiguration(bundleOf("appKey", "k")).appKeyOrNull)
        assertEquals("k", MediationConfiguration(bundleOf("parameter", """{"appKey":"k"}""")).appKeyOrNull)
        assertEquals(null, MediationConfiguration(bundleOf("parameter", "{appKey")).appKeyOrNull)
        assertEquals(null, MediationConfiguration(Bundle()).appKeyOrNull)
    }

    @Test
    fun rejectedAppKeyIsRetried() {
        val results = mutableListOf<Boolean>()
        // The expected false then true shows a failed init is not kept for the key, so the key can
        // succeed once the property is cleared.
        System.setProperty("mobilefuse.rejectedAppKeys", "retry")
        MobileFuseHelper.initSdk(context, "retry") { results += it }
        System.clearProperty("mobilefuse.rejectedAppKeys")
        MobileFuseHelper.initSdk(context, "retry") { results += it }
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun severalAppKeysSucceedWhenOneInits() {
        val results = mutableListOf<Boolean>()
        // many-2 lets the first set succeed despite many-1 being rejected; in the second set both
        // keys are rejected.
        System.setProperty("mobilefuse.rejectedAppKeys", "many-1,many-3")
        MobileFuseHelper.initSdkWithMultipleAppKeys(context, setOf("many-1", "many-2")) { results += it }
        MobileFuseHelper.initSdkWithMultipleAppKeys(context, setOf("many-1", "many-3")) { results += it }
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun bannerSizeRules() {
        // Exact sizes map to themselves; 400x300 falls back to 300x250, 600x60 to 728x90 and
        // 468x60 to 320x50.
        val sizes = listOf(320 to 50, 300 to 50, 300 to 250, 728 to 90, 400 to 300, 600 to 60, 468 to 60)
        assertEquals(
            listOf("320x50", "300x50", "300x250", "728x90", "300x250", "728x90", "320x50"),
            sizes.map { (w, h) -> AdSize(w, h).mobileFuseAdSize.name.removePrefix("BANNER_") }
        )
    }

    @Test
    fun sdkVersionParse() {
        // 2.3.4-beta gives 2.3.4, while 2.3 and 2.x.4 both give 0.0.0.
        val versions = listOf("2.3.4-beta", "2.3", "2.x.4").map {
            System.setProperty("mobilefuse.sdkVersion", it)
            adapter.getSDKVersionInfo().toString()
        }
        assertEquals(listOf("2.3.4", "0.0.0", "0.0.0"), versions)
    }

    @Test
    fun loadErrors() {
        System.setProperty("mobilefuse.rejectedAppKeys", "rejected")
        System.setProperty("mobilefuse.unfilledPlacements", "unfilled")
        System.setProperty("mobilefuse.failingPlacements", "failing")
        // A blank placement id, an app key whose init fails, no fill and an ad error each give one
        // failure with its own code.
        loadInterstitial(parameters(placementId = " "))
        loadInterstitial(parameters(appKey = "rejected"))
        loadInterstitial(parameters(placementId = "unfilled"))
        loadInterstitial(parameters(placementId = "failing"))
        assertEquals(
            listOf(
                "load failed: 8 Missing App ID",
                "load failed: 0 MobileFuse SDK initialization error",
                "load failed: 3 Can't load MobileFuse Ad due no fill",
                "load failed: 0 Can't load MobileFuse Ad internal error"
            ), host.events
        )
    }

    @Test
    fun initiallyMutedReachesTheAd() {
        val shown = ByteArrayOutputStream()
        val stdout = System.out
        // The ad prints its muted state when shown, so stdout is captured to see the string TRUE
        // arrive as true; finally restores stdout even if a call throws.
        System.setOut(PrintStream(shown))
        try {
            loadInterstitial(parameters().apply { putString("initiallyMuted", "TRUE") })
            adapter.showAd(context)
        } finally {
            System.setOut(stdout)
        }
        assertTrue(shown.toString().contains("MobileFuse interstitial p1 muted=true"))
    }
}
