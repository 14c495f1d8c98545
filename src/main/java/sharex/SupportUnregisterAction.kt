/*
 * When invoked, casts the held activity to FragmentActivity and removes
 * LifecycleTracker.fragmentCallbacks from its support fragment manager.
 */
package sharex

import android.app.Activity
import android.support.v4.app.FragmentActivity

internal class SupportUnregisterAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        (activity as FragmentActivity)
            .supportFragmentManager
            .unregisterFragmentLifecycleCallbacks(LifecycleTracker.fragmentCallbacks)
    }
}
