/*
 * Records activity and fragment lifecycle states keyed by System.identityHashCode, and pushes each
 * change to the FlagTracker objects registered under that key. Activity callbacks turn each event
 * into a Tier through setActivityState. Fragment callbacks, registered on each created activity,
 * report a Phase through setFragmentState. track files a tracker under its activity id, its
 * fragment id, or key 0 when it has neither, then hooks a view attach listener and refreshes it;
 * untrack undoes this. The three maps are read and written under LOCK, while trackers are notified
 * after the lock is released, from a copied list.
 */
package sharex

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.support.v4.app.FragmentActivity
import sharex.FlagTracker.Phase
import sharex.FlagTracker.Tier

object LifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Guards activityStates, fragmentStates and targetsByKey; setTier and setPhase are called only
     * after it is released.
     */
    private val LOCK: Any = Any()

    /**
     * An entry is removed rather than stored when the Tier is Max, so getActivityState then
     * returns null.
     */
    private val activityStates: SparseArray<Tier> = SparseArray()

    /**
     * Phase.Unknown removes the entry instead of storing it.
     */
    private val fragmentStates: SparseArray<Phase> = SparseArray()

    /**
     * A tracker with both an activity id and a fragment id sits in two sets and gets both Tier and
     * Phase updates.
     */
    val targetsByKey: SparseArray<MutableSet<FlagTracker>> = SparseArray()

    val fragmentCallbacks: SupportFragmentCallbacks =
        SupportFragmentCallbacks()

    /**
     * Null below Android O, so onActivityCreated registers no platform fragment callbacks there.
     */
    val platformFragmentCallbacks: PlatformFragmentCallbacks? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PlatformFragmentCallbacks() else null

    fun getActivityState(id: Int): Tier? {
        synchronized(LOCK) {
            return activityStates.get(id)
        }
    }

    private fun setActivityState(id: Int, newState: Tier) {
        synchronized(LOCK) {
            if (newState == Tier.Max) {
                activityStates.remove(id)
            } else {
                activityStates.put(id, newState)
            }
        }

        // Works on a snapshot taken under LOCK, so notification runs without holding the lock.
        val list: MutableList<FlagTracker>? = getTargetsForKey(id)
        if (list != null) {
            for (flagTracker in list) {
                flagTracker.setTier(newState)
            }
        }
    }

    fun setFragmentState(id: Int, newState: Phase) {
        synchronized(LOCK) {
            if (newState == Phase.Unknown) {
                fragmentStates.remove(id)
            } else {
                fragmentStates.put(id, newState)
            }
        }

        val list: MutableList<FlagTracker>? = getTargetsForKey(id)
        if (list != null) {
            for (flagTracker in list) {
                flagTracker.setPhase(newState)
            }
        }
    }

    fun getFragmentState(id: Int): Phase? {
        synchronized(LOCK) {
            return fragmentStates.get(id)
        }
    }

    /**
     * Returns false and registers nothing when both ids are 0 and the view is gone or was never
     * set. For example, activityId 0, fragmentId 0 and a live view give true, and the tracker goes
     * under key 0.
     */
    fun track(tracker: FlagTracker): Boolean {
        val trackable: Boolean = if (tracker.activityId != 0) {
            true
        } else {
            tracker.viewRef?.get() != null || tracker.fragmentId != 0
        }

        if (!trackable) {
            return false
        }

        synchronized(LOCK) {
            // Trackers bound to neither an activity nor a fragment share key 0
            if (tracker.activityId == 0 && tracker.fragmentId == 0) {
                (targetsByKey[0] ?: DefaultSetFactory())
                    .add(tracker)
            } else {
                // For key 0, DefaultSetFactory puts the new set into targetsByKey itself; for
                // these keys, the also block does the put.
                if (tracker.activityId != 0) {
                    val key = tracker.activityId
                    (targetsByKey[key] ?: HashSet<FlagTracker>().also { targetsByKey.put(key, it) })
                        .add(tracker)
                }
                if (tracker.fragmentId != 0) {
                    val key = tracker.fragmentId
                    (targetsByKey[key] ?: HashSet<FlagTracker>().also { targetsByKey.put(key, it) })
                        .add(tracker)
                }
            }
        }

        // Becomes true only after the tracker is in targetsByKey, and refresh runs last.
        tracker.listening = true

        tracker.viewRef?.get()?.let { view ->
            val listener = FlagTracker.AttachListener(tracker)
            // Kept so that untrack can remove this same listener instance.
            tracker.attachListener = listener
            view.addOnAttachStateChangeListener(listener)
        }

        tracker.refresh(force = true)
        return true
    }

    /**
     * Mirrors track. A set left empty is dropped from targetsByKey, and a later track creates a
     * new one.
     */
    fun untrack(tracker: FlagTracker) {
        synchronized(LOCK) {
            if (tracker.activityId == 0 && tracker.fragmentId == 0) {
                targetsByKey[0]?.let { targets ->
                    targets.remove(tracker)
                    if (targets.isEmpty()) {
                        targetsByKey.remove(0)
                    }
                }
            } else {
                if (tracker.activityId != 0) {
                    val activityTargets = targetsByKey[tracker.activityId]
                    if (activityTargets != null) {
                        activityTargets.remove(tracker)
                        if (activityTargets.isEmpty()) {
                            targetsByKey.remove(tracker.activityId)
                        }
                    }
                }
                if (tracker.fragmentId != 0) {
                    val fragmentTargets = targetsByKey[tracker.fragmentId]
                    if (fragmentTargets != null) {
                        fragmentTargets.remove(tracker)
                        if (fragmentTargets.isEmpty()) {
                            targetsByKey.remove(tracker.fragmentId)
                        }
                    }
                }
            }

            // Every tracker, with or without an id, has its attach listener removed and the view
            // reference dropped.
            val view = tracker.viewRef?.get()
            if (view != null) {
                tracker.attachListener?.let { view.removeOnAttachStateChangeListener(it) }
            }

            tracker.viewRef = null
            tracker.attachListener = null
        }
    }

    /**
     * Copies under LOCK, so trackers added or removed during notification do not change the loop;
     * returns null when the key has no set.
     */
    private fun getTargetsForKey(key: Int): MutableList<FlagTracker>? {
        synchronized(LOCK) {
            val targets = targetsByKey[key]
            return if (targets == null) null else ArrayList(targets)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A tracker gets these Tier updates only if its activityId equals this identity hash.
        setActivityState(System.identityHashCode(activity), Tier.Empty)
        if (activity is FragmentActivity) {
            // The true argument also reports events for nested child fragments.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && platformFragmentCallbacks != null) {
            activity.fragmentManager.registerFragmentLifecycleCallbacks(platformFragmentCallbacks, true)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Tier.Max deletes the stored state. Unregistering the callbacks is handed to
        // Busy.scheduleDelayed with a delay of 0 rather than run inline.
        setActivityState(System.identityHashCode(activity), Tier.Max)
        if (activity is FragmentActivity) {
            Busy.scheduleDelayed(
                0L,
                null,
                SupportUnregisterAction(activity)
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && platformFragmentCallbacks != null) {
            Busy.scheduleDelayed(
                0L,
                null,
                PlatformUnregisterAction(activity)
            )
        }
    }

    override fun onActivityPaused(activity: Activity) {
        setActivityState(System.identityHashCode(activity), Tier.High)
    }

    override fun onActivityResumed(activity: Activity) {
        setActivityState(System.identityHashCode(activity), Tier.Medium)
    }

    /**
     * No state is recorded here.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        setActivityState(System.identityHashCode(activity), Tier.Low)
    }

    override fun onActivityStopped(activity: Activity) {
        setActivityState(System.identityHashCode(activity), Tier.Top)
    }
}
