/*
 * Forwards platform fragment lifecycle events to LifecycleTracker.setFragmentState, keyed by
 * System.identityHashCode of the fragment and paired with a fixed Phase for each callback.
 * LifecycleTracker holds an instance only on Android O and later. It registers it recursively in
 * onActivityCreated for activities that are not a FragmentActivity, and unregisters it through
 * PlatformUnregisterAction after onActivityDestroyed. Each call overwrites the fragment's stored
 * Phase and reaches every FlagTracker registered under the fragment's key.
 */
package sharex

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.view.View

class PlatformFragmentCallbacks internal constructor() : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * Events arrive in FragmentManager order, and the latest one replaces the earlier Phase.
     */
    override fun onFragmentActivityCreated(
        fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?
    ) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Resumed)
    }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Created)
    }

    override fun onFragmentCreated(
        fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?
    ) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Started)
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Restored)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        // Phase.Unknown makes setFragmentState delete the entry, so getFragmentState returns null
        // for this fragment afterwards.
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Unknown)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Destroyed)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Saved)
    }

    override fun onFragmentSaveInstanceState(fm: FragmentManager, f: Fragment, outState: Bundle) {
        // Saving instance state leaves the stored Phase unchanged.
        super.onFragmentSaveInstanceState(fm, f, outState)
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Stopped)
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Detached)
    }

    override fun onFragmentViewCreated(
        fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?
    ) {
        // Keyed by the fragment, not by the view v, so trackers bound to the fragment see this
        // Phase.
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Paused)
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        LifecycleTracker.setFragmentState(System.identityHashCode(f), FlagTracker.Phase.Cleared)
    }
}
