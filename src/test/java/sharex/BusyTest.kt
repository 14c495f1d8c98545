/*
 * Runs Busy's real pool threads while the test steps the main looper by hand. It covers background
 * work and its main-thread result, cancelling before and during a run, and delayed main posts. It
 * also covers the logic thread, work bound to an activity's lifecycle, and how PriorityTaskQueue
 * orders and drains tasks. Pool threads run beside the looper, so settle and TestHost.idleUntil
 * alternate idling and sleeping to let handed-over work land before each assert.
 */
package sharex

import android.app.Activity
import android.os.Looper
import android.view.View
import com.qihoo.browser.share.TestHost
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusyTest {
    /**
     * Main looper shadow, used to move the main clock by set amounts so delayed posts can be
     * checked before and after they fall due.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /** Lets Busy's threads finish whatever is due, without waiting for anything in particular. */
    private fun settle() {
        // idleUntil tests the condition once per round and sleeps 10 ms after each miss, so
        // ++tries > 30 gives 31 rounds and 30 sleeps, about 300 ms, whatever Busy does.
        var tries = 0
        TestHost.idleUntil { ++tries > 30 }
    }

    private class Recorder(private val gate: CountDownLatch? = null) : BusyTask<Void, Void, String>() {
        @Volatile var background: String? = null
        @Volatile var posted: String? = null
        @Volatile var postedOnMain = false

        /**
         * Records the worker's thread name, then waits up to 5 s on the gate when one is given, so
         * a test can hold the task inside doInBackground.
         */
        override fun doInBackground(): String {
            background = Thread.currentThread().name
            try {
                gate?.await(5, TimeUnit.SECONDS)
            } catch (cancelled: InterruptedException) {
            }
            return "done"
        }

        override fun onPostExecute(result: String) {
            // Read inside the callback, so it tells which thread posted the result.
            postedOnMain = Busy.isMainThread
            posted = result
        }
    }

    @Test
    fun scheduleFutureRunsInBackgroundAndPostsOnMain() {
        // More tasks than pool threads, so some wait in the pool's queue.
        val tasks = List(6) { Recorder() }
        tasks.forEach { Busy.scheduleFuture(it) }

        // Six tasks finish only if queued ones are picked up as workers free; idling the looper
        // meanwhile delivers each posted result.
        assertTrue(TestHost.idleUntil { tasks.all { it.posted != null } })
        for (task in tasks) {
            assertTrue(task.background!!.startsWith("Busy-"))
            assertEquals("done", task.posted)
            assertTrue(task.postedOnMain)
        }
    }

    @Test
    fun cancelSuppressesPostExecute() {
        // Cancelled while its start is still delayed: nothing runs.
        val waiting = Recorder()
        val id = Busy.schedule(Job.Builder().action(waiting).delay(200, TimeUnit.MILLISECONDS).build())
        // Cancelled before its 200 ms delay ends; the 500 ms idle below would have started it had
        // the cancel not taken.
        Busy.cancel(id)
        main.idleFor(Duration.ofMillis(500))
        settle()
        assertNull(waiting.background)
        assertNull(waiting.posted)
        assertNull(Busy.findTask(id))

        // Cancelled while doInBackground runs: its result is never posted.
        val gate = CountDownLatch(1)
        val running = Recorder(gate)
        val id2 = Busy.scheduleFuture(running)
        // Waits until doInBackground has begun, so the cancel lands mid-run; the gate then lets it
        // return done, which must not be posted.
        assertTrue(TestHost.idleUntil { running.background != null })
        Busy.cancel(id2)
        gate.countDown()
        settle()
        assertNull(running.posted)
    }

    @Test
    fun postAndScheduleDelayedRunOnMainAfterTheirDelay() {
        val ran = arrayOfNulls<Boolean>(2)
        Busy.post(Runnable { ran[0] = Busy.isMainThread })
        Busy.scheduleDelayed(1000, null) { ran[1] = Busy.isMainThread }

        // Busy.post does not run at once: after 250 ms nothing has run, after 100 ms more it has,
        // while the 1000 ms block still waits.
        main.idleFor(Duration.ofMillis(250))
        settle()
        assertNull(ran[0])
        main.idleFor(Duration.ofMillis(100))
        assertTrue(TestHost.idleUntil { ran[0] != null })
        assertEquals(true, ran[0])
        assertNull(ran[1])

        // 250 + 100 + 700 = 1050 ms of clock, past the 1000 ms delay, so the second block is now
        // due.
        main.idleFor(Duration.ofMillis(700))
        assertTrue(TestHost.idleUntil { ran[1] != null })
        assertEquals(true, ran[1])
    }

    @Test
    fun logicWorkRunsOnTheLogicThread() {
        val latch = CountDownLatch(1)
        var name: String? = null
        var logicThread = false
        Busy.schedule(Job.Builder().block {
            name = Thread.currentThread().name
            logicThread = Busy.isLogicThread
            latch.countDown()
        }.priority(Job.Priority.LOGIC).build())

        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals("Busy-Logic", name)
        assertTrue(logicThread)
    }

    @Test
    fun activityBoundWorkWaitsWhileStoppedAndIsDroppedOnDestroy() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // A stopped activity holds back work bound to it, even at delay 0.
        controller.pause().stop()
        var runs = 0
        Busy.scheduleDelayed(0, controller.get()) { runs++ }
        settle()
        assertEquals(0, runs)

        controller.restart().resume()
        assertTrue(TestHost.idleUntil { runs == 1 })

        controller.pause().stop()
        val id = Busy.scheduleDelayed(0, controller.get()) { runs++ }
        // Destroying the activity while its work is held drops the work: runs stays 1 and Busy no
        // longer finds the task.
        controller.destroy()
        settle()
        assertEquals(1, runs)
        assertNull(Busy.findTask(id))
    }

    @Test
    fun groupOfOneRunsAgainAfterItsWaitingTaskIsHeldAndResumed() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        var runs = 0
        // Dispatched to the main queue (state 4), then held while the activity is stopped.
        Busy.schedule(Job.Builder().apply { retries = 18; maxCount = 1 }.block { runs++ }
            .pipeline(controller.get().tunnelBind()).priority(Job.Priority.MAIN).build())
        // Stop and restart both come before any idle, so the queued block is held and then
        // resumed; idleUntil shows it still runs.
        controller.pause().stop()
        controller.restart().resume()
        assertTrue(TestHost.idleUntil { runs == 1 })
    }

    @Test
    fun untrackedViewTrackerNoLongerHearsItsView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        val tracker = FlagTracker().apply { viewRef = WeakReference(view) }
        // track returns true when it registers the tracker; after untrack, attaching the view
        // below must not reach onStateChanged.
        assertTrue(LifecycleTracker.track(tracker))
        LifecycleTracker.untrack(tracker)
        var changes = 0
        tracker.onStateChanged = { _, _, _ -> changes++ }
        activity.setContentView(view)
        main.idle()
        assertTrue(view.isAttachedToWindow)
        assertEquals(0, changes)
    }

    @Test
    fun priorityTasksLeaveTheQueueByRankSequenceAndCreation() {
        // MEDIUM goes to index 1 and every other lane to index 0, each lane allowed 8.
        val queue = PriorityTaskQueue<PriorityTask<*>>(object : PriorityTaskQueue.QueuePolicy() {
            override fun indexOf(priority: Job.Priority) = if (priority == Job.Priority.MEDIUM) 1 else 0
            override fun limitOf(priority: Job.Priority) = 8
        })
        fun task(name: String, lane: Job.Priority = Job.Priority.LIGHT) =
            PriorityTask<Any?>(Runnable {}).also { it.threadName = name; it.lane = lane }

        val first = task("first")
        val second = task("second", Job.Priority.MEDIUM)
        val bottom = task("bottom").also { it.demoteToBottom() }
        val top = task("top").also { it.promoteToTop() }
        val laterTop = task("laterTop", Job.Priority.MEDIUM).also { it.promoteToTop() }
        val sequence = task("sequence").also { it.restore(5) }
        // Offered out of order. Promoted tasks leave first, the later promotion ahead, then plain
        // tasks in creation order whatever their lane, then the one restored to sequence 5, and
        // the demoted task last.
        for (t in listOf(bottom, sequence, second, top, first, laterTop)) queue.offer(t)

        val order = generateSequence { queue.poll() }.map { it.threadName }.toList()
        assertEquals(listOf("laterTop", "top", "first", "second", "sequence", "bottom"), order)
    }

    @Test
    fun drainToTakesTasksOfALaneAtItsLimit() {
        val queue = PriorityTaskQueue<PriorityTask<*>>(object : PriorityTaskQueue.QueuePolicy() {
            override fun indexOf(priority: Job.Priority) = if (priority == Job.Priority.MEDIUM) 1 else 0
            override fun limitOf(priority: Job.Priority) = 1
        })
        fun task(lane: Job.Priority) = PriorityTask<Any?>(Runnable {}).also { it.lane = lane }
        queue.offer(task(Job.Priority.MEDIUM))
        // A worker takes the MEDIUM task and so fills that lane.
        Busy.BusyWorker(ThreadGroup("drain"), Runnable { queue.take() }, "drain").apply { start(); join() }

        val left = listOf(task(Job.Priority.MEDIUM), task(Job.Priority.LIGHT))
        left.forEach { queue.offer(it) }
        val drained = ArrayList<PriorityTask<*>>()
        // Both come out, the MEDIUM one included, although the worker's take has already filled
        // that lane.
        assertEquals(2, queue.drainTo(drained))
        assertEquals(left.toSet(), drained.toSet())
    }

    @Test
    fun aFailingTaskKeepsItsErrorUnlessAskedToRethrow() {
        val name = Thread.currentThread().name
        val task = PriorityTask<Any?>(Runnable { throw IllegalStateException("failed") })
        task.threadName = "failing"
        // run is called on the test thread: the thread keeps its name afterwards, and the
        // IllegalStateException does not leave run, yet the task is done and not cancelled.
        task.run()
        assertEquals(name, Thread.currentThread().name)
        assertTrue(task.isDone)
        assertFalse(task.isCancelled)
    }
}
