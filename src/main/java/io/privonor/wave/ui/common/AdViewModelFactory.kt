/*
 * Chooses a saved-state holder and a repository from the bundle's adViewType, then builds one
 * AdViewModel from them plus the SDK singleton's shared services. SdkInstance.sdkInstance must
 * already exist when an ad activity asks for the model.
 */
package io.privonor.wave.ui.common

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ad.mraid.handler.AdResponseNotifier
import app.adview.state.AdViewModel
import app.adview.state.AdViewRepository
import app.banner.common.AdFormat
import app.banner.state.BaseBannerState
import app.banner.state.VastBannerState
import app.core.SdkInstance
import app.vast.ui.handler.AdResponseStub

/**
 * Builds the AdViewModel of a full-screen ad from the bundle its activity passes, with the SDK's
 * repositories. A VAST ad tracks its start from the player, so its page loads track nothing.
 */
class AdViewModelFactory(private val activity: Activity, private val bundle: Bundle) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val sdk = SdkInstance.sdkInstance
        // No restored state is passed, so the bundle's entries serve only as the handle's
        // defaults.
        val handle = SavedStateHandle.createHandle(null, bundle)
        // A missing adViewType, or any value other than VAST's name, takes the non-VAST branch.
        val vast = bundle.getString("adViewType") == AdFormat.VAST.name
        val state = if (vast) VastBannerState(handle) else BaseBannerState(handle)
        // Both repositories take the same five SDK services; only the class differs by format.
        val repository = if (vast) {
            AdResponseStub(sdk.metadataRepository, sdk.billingRepository, sdk.eventTrackingRepository, sdk.clickViewReporter, sdk.dispatcher)
        } else {
            AdViewRepository(sdk.metadataRepository, sdk.billingRepository, sdk.eventTrackingRepository, sdk.clickViewReporter, sdk.dispatcher)
        }
        // Unchecked: an AdViewModel is returned whatever modelClass asks for.
        @Suppress("UNCHECKED_CAST")
        return AdViewModel(
            activity.application,
            sdk.metadataRepository,
            sdk.executor,
            sdk.errorReporter,
            state,
            repository,
            AdResponseNotifier(sdk.dispatcher),
        ) as T
    }
}
