package com.google.ads.mediation.mobilefuse

import android.content.Context
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.SdkInitListener

class MobileFuseHelper {

    companion object {
        const val PARAM_NAME_APP_KEY = "appKey"
        const val PARAM_NAME_PLACEMENT_ID = "placementId"
        const val PARAM_NAME_INITIALLY_MUTED = "initiallyMuted"

        private val sdkStates = mutableMapOf<String, SdkInitState>()
        private val awaitingInitListeners = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()

        /**
         * Initialize MobileFuse SDK if not already initialized. Automatically handles successful and failed
         * init states and calls [completeAction] with the result of each call. If the SDK is
         * already initialized, will call [completeAction] immediately.
         *
         * @param context Current Context
         * @param appKey MobileFuse AppKey to init the SDK with
         * @param completeAction Success or failure callback with init process result
         */
        @JvmStatic
        fun initSdk(context: Context, appKey: String, completeAction: (Boolean) -> Unit) {
            // No stored state means init was never started
            val initState = getInitState(appKey) ?: SdkInitState.IDLE

            // Already initialized keys complete immediately without being queued or starting the
            // SDK again.
            if (initState == SdkInitState.INITIALIZED) {
                completeAction(true)
                return
            }

            // Listeners are grouped per app key, so callers waiting on one key are never completed
            // by another key's result.
            if (awaitingInitListeners[appKey] == null) {
                awaitingInitListeners[appKey] = mutableListOf()
            }

            awaitingInitListeners[appKey]?.add(completeAction)

            // SDK already initializing, no further action required
            if (initState != SdkInitState.IDLE && initState != SdkInitState.FAILED) {
                return
            }

            // Init not started yet, start now
            setInitState(appKey, SdkInitState.INITIALIZING)
            MobileFuse.init(context, appKey, object : SdkInitListener {
                override fun onInitSuccess() {
                    setInitState(appKey, SdkInitState.INITIALIZED)
                    synchronized(this@Companion) {
                        // The list is removed before it is run, so each queued callback fires
                        // exactly once and later calls start a new list.
                        awaitingInitListeners.remove(appKey)?.forEach { it(true) }
                    }
                }


                override fun onInitError() {
                    // FAILED is stored instead of IDLE but is handled the same, letting the next
                    // initSdk call retry this key.
                    setInitState(appKey, SdkInitState.FAILED)
                    synchronized(this@Companion) {
                        awaitingInitListeners.remove(appKey)?.forEach { it(false) }
                    }
                }
            })
        }

        /**
         * Initialize MobileFuse SDK with each of the given AppKeys in turn, one after another.
         *
         * @param context Application context
         * @param appKeys AppKeys set
         * @param completeAction Completion action that will be called only once at the very end,
         * with true if at least one init succeeded
         */
        fun initSdkWithMultipleAppKeys(
            context: Context, appKeys: Set<String>, completeAction: (Boolean) -> Unit
        ) {
            // An empty set cannot succeed, so the caller is completed with false immediately.
            if (appKeys.isEmpty()) {
                completeAction(false)
                return
            }

            // Keys are started one at a time; each completion starts the next, so inits for
            // different keys never overlap here.
            var initializedAppKeys = 0
            var receivedAtLeastOneInitSuccess = false
            val iterator = appKeys.iterator()
            var nextAppKeyToInit = iterator.next()
            fun appKeyCompleteAction(isSuccess: Boolean) {
                initializedAppKeys += 1
                if (isSuccess) {
                    receivedAtLeastOneInitSuccess = true
                }

                // completeAction runs once, after every key has reported, with true if any key
                // succeeded.
                if (initializedAppKeys < appKeys.size &&
                    iterator.hasNext()
                ) { // More init options left
                    nextAppKeyToInit = iterator.next()
                    initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
                } else {
                    completeAction(receivedAtLeastOneInitSuccess)
                }
            }

            initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
        }

        private fun getInitState(appKey: String): SdkInitState? = sdkStates[appKey]

        private fun setInitState(appKey: String, state: SdkInitState): SdkInitState {
            sdkStates[appKey] = state
            return state
        }
    }
}
