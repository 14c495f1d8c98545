/*
 * When invoked, removes LifecycleTracker.platformFragmentCallbacks from the held activity's
 * platform fragment manager.
 */
package sharex

import android.app.Activity

internal class PlatformUnregisterAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        activity.fragmentManager.unregisterFragmentLifecycleCallbacks(
            LifecycleTracker.platformFragmentCallbacks
        )
    }
}
