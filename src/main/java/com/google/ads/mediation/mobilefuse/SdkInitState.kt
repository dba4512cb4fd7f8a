/*
 * Per-app-key SDK init states; MobileFuseHelper.initSdk starts a new init only from IDLE or
 * FAILED.
 */
package com.google.ads.mediation.mobilefuse

internal enum class SdkInitState {
    IDLE,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
