/*
 * Forwards support-library fragment lifecycle events to LifecycleTracker.setFragmentState. Each
 * callback passes System.identityHashCode of the fragment and a fixed Phase. LifecycleTracker
 * keeps one instance in fragmentCallbacks, registers it recursively on every FragmentActivity in
 * onActivityCreated, and removes it through SupportUnregisterAction after onActivityDestroyed.
 * Every call replaces the fragment's stored Phase and notifies the FlagTracker objects registered
 * under that key.
 */
package sharex

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import sharex.FlagTracker.Phase

class SupportFragmentCallbacks internal constructor() : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * The stored Phase always reflects the most recent callback to run for this fragment.
     */
    override fun onFragmentActivityCreated(
        fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?
    ) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Resumed)
    }

    override fun onFragmentAttached(
        fm: FragmentManager,
        f: Fragment,
        context: Context
    ) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Created)
    }

    override fun onFragmentCreated(
        fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?
    ) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Started)
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Restored)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        // Phase.Unknown removes the stored entry, so getFragmentState returns null for the
        // fragment from then on.
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Unknown)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Destroyed)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Saved)
    }

    override fun onFragmentSaveInstanceState(fm: FragmentManager, f: Fragment, outState: Bundle) {
        // Only calls the base class, so no Phase is recorded on save.
        super.onFragmentSaveInstanceState(fm, f, outState)
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Stopped)
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Detached)
    }

    override fun onFragmentViewCreated(
        fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?
    ) {
        // The view v is not used; the key is still the fragment's identity hash.
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Paused)
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), Phase.Cleared)
    }
}
