/*
 * Acts as a tick function: each call submits a task to the SDK executor that pushes the owner's
 * current close time into its countdown.
 */
package app.ad.mraid.handler

import app.core.SdkInstance

internal class ViewTimerStarter(val owner: MraidUiView) : () -> Unit {

    override fun invoke() {
        val sdk = SdkInstance.sdkInstance
        val executor = sdk.executor
        executor.submit {
            owner.viewTimer.updateCountdown(
                owner.viewModel.stateHandler.closeTime.get()
            )
        }
    }
}
