/*
 * Tracks an Activity, a fragment id and a View, packs each one's current condition into one flag
 * word, and reduces that word to an Idle, Active or Stopped state. The binding calls (activity and
 * the private view) record a source once and write its flags through setTier, setMode or setPhase.
 * Each setter replaces only its own bit group and then re-derives the state. The init block fixes
 * three masks that decide which flags mean Stopped, Active or Idle, and calculateState checks them
 * in that order. refresh re-reads every bound source, and callbacks fire only while listening is
 * true.
 */
package sharex

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import java.lang.ref.WeakReference

public class FlagTracker {

    /**
     * Identity hash of the bound Activity; 0 means no Activity is bound, and every state check
     * then skips the activity bit group.
     */
    var activityId: Int = 0
    internal var fragmentId: Int = 0
    /**
     * A non-null reference counts as a bound View even after the View is collected, while refresh
     * skips a collected one.
     */
    internal var viewRef: WeakReference<View>? = null
    internal var attachListener: View.OnAttachStateChangeListener? = null

    private fun view(view: View?): FlagTracker {
        val target = view ?: return this
        // Only the first View is kept; later calls leave the binding unchanged.
        if (viewRef != null) return this
        viewRef = WeakReference(target)
        // An unattached View maps to Multi, which lies in restartMask and so reads as Active.
        val mode = if (target.isAttachedCompat()) Mode.Normal else Mode.Multi
        setMode(mode, false)
        return this
    }

    /**
     * Builds a separate tracker with the same ids, flags and masks, rebinds the View if it is
     * still alive, and refreshes it. Callbacks and listening are not carried over, so the copy's
     * refresh notifies no one.
     */
    fun copy(): FlagTracker {
        val copy = FlagTracker()
        copy.activityId = activityId
        copy.fragmentId = fragmentId
        copy.stateBits = stateBits
        copy.selfMask = selfMask
        copy.restartMask = restartMask
        copy.lifecycleMask = lifecycleMask
        viewRef?.get()?.let { copy.view(it) }
        copy.refresh(false)
        return copy
    }

    fun activity(context: Context): FlagTracker {
        // Binding happens once; later calls with any context return the tracker unchanged.
        if (activityId != 0) return this
        val act = findActivity(context) ?: return this
        // activityId is set before setTier so that calculateState already counts the activity
        // bits. Example: with no recorded tier, Max turns stateBits 0x20104 into (0x20104 and not
        // 0x3f) or 0x20 = 0x20120, whose 0x20 hits lifecycleMask, so the state becomes Stopped.
        activityId = System.identityHashCode(act)
        val tier = LifecycleTracker.getActivityState(activityId)
        if (tier != null) {
            setTier(tier, false)
        } else {
            setTier(Tier.Max, false)
        }
        return this
    }

    /**
     * Re-reads the View, fragment and Activity in that order, writing each one's bits. After each
     * write, calculateState runs over the whole flag word, and a source whose result has priority
     * at least equal to the best so far wins, so later sources win ties. The winner's bits go to
     * the final updateStateIfNeeded, which, when force is set, notifies even if the state is
     * unchanged.
     */
    fun refresh(force: Boolean) {
        var bestState: State = State.Idle
        var bestBits: Bits = Mode.Multi

        viewRef?.get()?.let { v ->
            val vBits = if (v.isAttachedCompat()) {
                setMode(Mode.Normal, force)
                Mode.Normal
            } else {
                setMode(Mode.Multi, force)
                Mode.Multi
            }
            val vState = calculateState()
            if (vState.priority >= bestState.priority) {
                bestState = vState
                bestBits = vBits
            }
        }

        if (fragmentId != 0) {
            // A missing fragment record is written as Unknown, which lies in lifecycleMask and so
            // yields Stopped.
            val fBits = LifecycleTracker.getFragmentState(fragmentId)?.let {
                setPhase(it, force)
                it
            } ?: run {
                setPhase(Phase.Unknown, force)
                Phase.Unknown
            }
            val fState = calculateState()
            if (fState.priority >= bestState.priority) {
                bestState = fState
                bestBits = fBits
            }
        }

        if (activityId != 0) {
            // A missing activity record becomes Max, which is also a Stopped flag.
            val aBits = LifecycleTracker.getActivityState(activityId)?.let {
                setTier(it, force)
                it
            } ?: run {
                setTier(Tier.Max, force)
                Tier.Max
            }
            val aState = calculateState()
            if (aState.priority >= bestState.priority) {
                // bestState is not updated here, since no source follows.
                bestBits = aBits
            }
        }

        updateStateIfNeeded(bestBits, force)
    }

    /**
     * One word holding the Tier bits (0 to 5), the Mode bits (8 and 9) and the Phase bits (12 to
     * 22).
     */
    private var stateBits = 0

    private var lifecycleMask: Int = 0
    private var restartMask: Int = 0
    private var selfMask: Int = 0
    var current: State = State.Idle

    init {
        // Each mask takes its bits away from the other two.
        selfMask = Tier.Medium.mixin(Mode.Normal).mixin(Phase.Saved).flagBits and AllMask
        restartMask = restartMask and (selfMask.inv() and AllMask)
        lifecycleMask = (selfMask.inv() and AllMask) and lifecycleMask

        restartMask = Tier.Top.mixin(Mode.Multi).mixin(Phase.Detached).flagBits and AllMask
        selfMask = selfMask and (restartMask.inv() and AllMask)
        lifecycleMask = (restartMask.inv() and AllMask) and lifecycleMask

        // With these values the masks share no bits (self 0x20104, restart 0x80210, lifecycle
        // 0x600020), so the removal steps leave each mask as assigned.
        lifecycleMask = Tier.Max.mixin(Phase.Restored).mixin(Phase.Unknown).flagBits and AllMask
        selfMask = selfMask and (lifecycleMask.inv() and AllMask)
        restartMask = (lifecycleMask.inv() and AllMask) and restartMask

        // The starting flags equal selfMask, so sources still at these defaults read as Idle.
        stateBits = Tier.Medium.mixin(Mode.Normal).mixin(Phase.Saved).flagBits
    }


    private var onFlagsChanged: ((bits: Bits) -> Unit)? = null
    var onStateChanged: ((bits: Bits, oldState: State, newState: State) -> Unit)? = null
    internal var listening: Boolean = false

    private fun isBitSet(bit: Int): Boolean {
        return (bit and stateBits and selfMask) != 0
    }

    /**
     * Idle rule: every bound source has its bit in selfMask (Medium, Normal, Saved). Unbound
     * sources pass, so a tracker with nothing bound is Idle.
     */
    private fun hasUserVisibleState(): Boolean {
        return (activityId == 0 || isBitSet(ActivityMask)) and
        (fragmentId == 0 || isBitSet(FragmentMask)) and
        (viewRef == null || isBitSet(ModeMask))
    }

    private fun isRestartBitSet(bit: Int): Boolean {
        return (bit and stateBits and restartMask) != 0
    }

    /**
     * Active rule: any bound source is Top, Multi or Detached.
     */
    private fun isRestartState(): Boolean {
        return (activityId != 0 && isRestartBitSet(ActivityMask)) or
        (fragmentId != 0 && isRestartBitSet(FragmentMask)) or
        (viewRef != null && isRestartBitSet(ModeMask))
    }

    private fun isBitSet(value: Int, mask: Int): Boolean {
        return (value and stateBits and mask) != 0
    }

    /**
     * Stopped rule: any bound Activity or fragment is Max, Restored or Unknown; no Mode flag is in
     * lifecycleMask.
     */
    private fun isLifecycleState(): Boolean {
        return (activityId != 0 && isBitSet(ActivityMask, lifecycleMask)) or
        (fragmentId != 0 && isBitSet(FragmentMask, lifecycleMask)) or
        (viewRef != null && isBitSet(ModeMask, lifecycleMask))
    }

    /**
     * Rules run from highest priority down. When none matches, current is kept; for example, a
     * bound Activity at Low keeps whatever state it had.
     */
    private fun calculateState(): State {
        return when {
            isLifecycleState() -> State.Stopped
            isRestartState() -> State.Active
            hasUserVisibleState() -> State.Idle
            else -> current
        }
    }

    /**
     * Skips an unchanged word unless forced, then re-derives state without force. A forced flag
     * write therefore fires onStateChanged only when the state differs.
     */
    private fun applyBits(newBits: Int, bits: Bits, force: Boolean) {
        if (newBits != stateBits || force) {
            stateBits = newBits
            if (listening) onFlagsChanged?.invoke(bits)
            updateStateIfNeeded(bits, false)
        }
    }

    private fun setMode(mode: Mode, forceNotify: Boolean) {
        // Clears the Mode group and ORs in the new mode, masked to that group; setTier and
        // setPhase do the same for their groups.
        applyBits((stateBits and ModeMask.inv()) or (mode.flagBits and ModeMask), mode, forceNotify)
    }

    internal fun setTier(tier: Tier, forceNotify: Boolean = false) {
        applyBits((stateBits and ActivityMask.inv()) or (tier.flagBits and ActivityMask), tier, forceNotify)
    }

    private fun updateStateIfNeeded(bits: Bits, force: Boolean) {
        val newState = calculateState()
        // oldState is read before current is overwritten, so the callback gets both values.
        val oldState = current
        if (newState != current || force) {
            current = newState
            if (listening) onStateChanged?.invoke(bits, oldState, newState)
        }
    }

    internal fun setPhase(phase: Phase, forceNotify: Boolean = false) {
        applyBits((stateBits and FragmentMask.inv()) or (phase.flagBits and FragmentMask), phase, forceNotify)
    }

    /**
     * Keeps the Mode group in step with window attach and detach events.
     */
    class AttachListener internal constructor(private val tracker: FlagTracker) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = tracker.setMode(Mode.Normal, false)
        override fun onViewDetachedFromWindow(v: View) = tracker.setMode(Mode.Multi, false)
    }

    companion object {
        private const val ActivityMask = 0x3f
        private const val ModeMask = 0x300
        private const val FragmentMask = 0x7ff000
        private const val AllMask = 0x7ff33f

        /**
         * Walks down ContextWrapper base contexts until an Activity appears; a context that is not
         * a wrapper ends the walk with null.
         */
        internal fun findActivity(context: Context): Activity? {
            var ctx = context
            while (true) {
                if (ctx is Activity) return ctx
                if (ctx !is ContextWrapper) return null
                ctx = ctx.baseContext
            }
        }

        /**
         * isAttachedToWindow exists from KITKAT onward; older versions treat a non-null window
         * token as attached.
         */
        private fun View.isAttachedCompat(): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) isAttachedToWindow else windowToken != null
    }

    open class Bits(val flagBits: Int) {
        /**
         * Combines by bitwise OR, so the order of operands does not matter.
         */
        infix fun mixin(other: Bits): Bits = Bits(other.flagBits or flagBits)
    }
    /**
     * Priorities 1, 2 and 4 rank Idle below Active below Stopped when refresh picks a winner.
     */
    sealed class State(val priority: Int) {
        object Idle : State(1)
        object Active : State(2)
        object Stopped : State(4)
    }
    /**
     * Phase bits 12 to 22 fill FragmentMask exactly.
     */
    sealed class Phase(bits: Int) : Bits(bits) {
        object Created : Phase(1 shl 12)
        object Started : Phase(1 shl 13)
        object Resumed : Phase(1 shl 14)
        object Paused : Phase(1 shl 15)
        object Stopped : Phase(1 shl 16)
        object Saved : Phase(1 shl 17)
        object Destroyed : Phase(1 shl 18)
        object Detached : Phase(1 shl 19)
        object Cleared : Phase(1 shl 20)
        object Restored : Phase(1 shl 21)
        object Unknown : Phase(1 shl 22)
    }
    sealed class Tier(bits: Int) : Bits(bits) {
        object Empty : Tier(1 shl 0)
        object Low : Tier(1 shl 1)
        object Medium : Tier(1 shl 2)
        object High : Tier(1 shl 3)
        object Top : Tier(1 shl 4)
        object Max : Tier(1 shl 5)
    }
    sealed class Mode(bits: Int) : Bits(bits) {
        object Normal : Mode(1 shl 8)
        object Multi : Mode(1 shl 9)
    }
}

/** A tracker bound to the Activity behind this context; other contexts give one that stays Idle. */
fun Context.tunnelBind(): FlagTracker = FlagTracker().activity(this)
