package sharex

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.SparseArray
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * @property groupIds Tracks registered task IDs per group
 * @property pendingSets Tracks LEVEL_1 task IDs in execution
 * @property queues Pending submission queues for LEVEL_1 tasks
 */
object Busy {
	/**
	 * Schedules a new task with the given configuration to be executed according to its dependency mode.
	 *
	 * This function performs the following steps:
	 *
	 * 1. Validate that the task has a runnable or an action and is still in its initial state.
	 *
	 * 2. Apply the execution mode of the task's group, which may cancel this task or the others.
	 *
	 * 3. If the delay is greater than 0, schedule the task to run later with the specified delay.
	 *
	 * 4. Otherwise start the task immediately.
	 *
	 * @param task The configuration object containing all necessary information for the task to execute.
	 *
	 * @return The serial number of the task.
	 */
	@JvmStatic
	fun schedule(task: Job): Int {
		val isInvalid = validateTask(task)
		if (isInvalid) return task.serial

		putTask(task.serial, task)

		val isCancelled = applyGroupMode(task)
		if (isCancelled) return task.serial

		// If the task refuses to enter state 2, nothing runs and the serial is still returned.
		val isScheduled = task.transitionTo(2)
		if (isScheduled.not()) return task.serial

		val duration: Long = task.delayMillis
		// A delay of 0 or less starts the task right away on the calling thread.
		if (duration > 0)
			mDelayHandler
				.sendMessageDelayed(
					mDelayHandler.obtainMessage(0, task),
					duration
				)
		else if (task.transitionTo(3))
			startTask(task)

		return task.serial
	}

	/**
	 * Cancels a previously scheduled task by its unique identifier.
	 *
	 * This function attempts to:
	 * - Look up the task in the task map.
	 * - Remove its delayed message from the delay handler.
	 * - Cancel the associated [BusyTask] or [PriorityTask] and remove it from the executor, if present.
	 * - Move the task to state 6 and notify the [callback].
	 *
	 * @param taskId The unique identifier for the task to be cancelled.
	 */
	fun cancel(taskId: Int) {
		// Look up the task in the internal task map
		val task: Job = getTask(taskId) ?: return

		// Cancel any delayed message related to this task
		removeDelayHandlerMessages(task)

		task.action?.let { action ->
			// Mark the action as cancelled and interrupt it if running
			action.cancelled.set(true)
			// cancel(true) interrupts a running future. Removing it from the executor keeps a
			// queued one from starting.
			action.future.cancel(true)
			executor.removeTask(action.future)
		} ?: (task.runnable as? PriorityTask<*>)?.let { runnable ->
			runnable.cancel(true)
			executor.removeTask(runnable)
		}

		// Unknown ids return early above. Here the task enters state 6, and the callback moves it
		// to 7 and frees its group slot.
		task.transitionTo(6)
		callback.onStateChanged(taskId)
	}

	private fun removeDelayHandlerMessages(task: Job) {
		// Removes every message whose obj is this task, which covers the delayed start posted by
		// schedule.
		mDelayHandler.removeCallbacksAndMessages(task)
	}

	/**
	 * Registers a task in the task registry under [tasksLock].
	 *
	 * @param taskId The unique identifier of the task to be registered.
	 * @param task   The configuration object that describes the scheduled task.
	 */
	private fun putTask(taskId: Int, task: Job) {
		tasksLock.withLock {
			tasks.put(taskId, task)
		}
	}

	/**
	 * Retrieves the task associated with the given serial ID.
	 *
	 * @param id The serial ID of the task.
	 * @return The [Job] if found, otherwise null.
	 */
	fun findTask(id: Int): Job? = getTask(id)

	/**
	 * Polls and removes the task associated with the given serial ID.
	 *
	 * @param id The serial ID of the task.
	 * @return The [Job] if found and removed, otherwise null.
	 */
	fun pollTask(id: Int): Job? = takeTask(id)

	/**
	 * Validates if the task can be scheduled.
	 *
	 * A task without a runnable and an action is rejected with an exception; a task that has
	 * already left its initial state (1) is finished without being scheduled.
	 *
	 * @param task The task configuration to validate
	 * @return Boolean indicates whether the task is invalid.
	 * @throws NullPointerException if both the runnable and the action are null
	 */
	private fun validateTask(task: Job): Boolean {
		// The task is moved to 6 and then 7 before the throw, so it is finished even though
		// schedule fails. It was never registered.
		if (task.runnable == null && task.action == null) {
			task.transitionTo(6)
			task.transitionTo(7)
			throw NullPointerException("task.runnable() == null && task.taskRunnable() == null")
		}

		// A task that is not in state 1, for example one already scheduled, is finished without a
		// callback and only its serial is returned.
		if (task.getState() != 1) {
			task.transitionTo(6)
			task.transitionTo(7)
			return true
		}

		return false
	}

	/**
	 * Evaluates dependency modes and possibly cancels this task.
	 *
	 * @param task The task configuration
	 * @return true if task should be canceled
	 */
	private fun applyGroupMode(task: Job): Boolean {
		if (task.hasRetries().not()) return false

		// Manage ⚠️ Concurrency
		when (task.kind) {
			// Cancel this task if its group already has tasks
			Job.Mode.LEVEL_2 -> {
				// Empty group sets are removed in unlinkFromGroup, so an existing entry means at
				// least one task is still registered. The task is already in the registry, so
				// onStateChanged can finish it.
				if (getGroupIds(task.retries) != null) {
					task.transitionTo(6)
					callback.onStateChanged(task.serial)

					return true
				}
			}

			// Cancel this task while another task of the group is still active
			Job.Mode.LEVEL_3 -> {
				// States below 5 count as active. Ids whose task has already left the registry
				// resolve to null and are ignored.
				getGroupIds(task.retries)?.takeIf { it.isNotEmpty() }?.map { taskId ->
					getTask(taskId)
				}?.firstOrNull { other ->
					other != null && other.getState() < 5
				}?.also {
					task.transitionTo(6)
					callback.onStateChanged(task.serial)

					return true
				}
			}

			// Cancel all active tasks of the group and run this new task
			Job.Mode.LEVEL_4 -> {
				getGroupIds(task.retries)?.takeIf { it.isNotEmpty() }?.forEach { taskId ->
					val prevTask = getTask(taskId)

					if (prevTask != null && prevTask.getState() < 5) {
						prevTask.transitionTo(6)
						callback.onStateChanged(prevTask.serial)
					}
				}
			}

			// Queued by [reserve] when the task is dispatched
			Job.Mode.LEVEL_1 -> {
			}
		}

		// Only tasks that passed the mode checks join the group. Tasks without retries never join
		// one.
		addToGroup(task.retries, task.serial)

		return false
	}

	private val mDelayHandler: Handler by lazy {
		// The delay thread is started on first use of the handler, which schedule and cancel both
		// trigger.
		val looper = HandlerThread("Busy-Delay").apply { start() }.looper
		object : Handler(looper) {
			override fun handleMessage(msg: Message) {
				val task = msg.obj as Job

				// If the task is no longer tracked or cannot advance to state 3, skip it
				if (findTask(task.serial) != null && task.transitionTo(3)) {
					startTask(task)
				}
			}
		}
	}

	/**
	 * Schedules a task with [Job.Priority.MAIN] to be executed after a specified delay.
	 *
	 * @param delay   The delay in milliseconds.
	 * @param context Optional context to bind with the task; used to manage lifecycle-aware
	 *                pipeline behavior.
	 * @param work    A lambda function representing the work to be executed after the delay.
	 * @return A unique integer serial ID that can be used to track or cancel the job.
	 */
	fun scheduleDelayed(delay: Long, context: Context?, work: () -> Unit): Int {
		return schedule(
			task = Job.Builder().block(work)
				.delay(delay, TimeUnit.MILLISECONDS)
				.pipeline(context?.tunnelBind())
				.priority(Job.Priority.MAIN)
				.build()
		)
	}

	/**
	 * Applies the current pipeline state of the task with the given ID, if it is still tracked.
	 *
	 * @param taskId The serial ID of the task.
	 */
	fun dispatchById(taskId: Int) {
		getTask(taskId)?.let { task ->
			dispatch(task)
		}
	}

	/**
	 * Reacts to the current state of the task's pipeline:
	 *
	 * - Idle: a task in state 3 is started, a task in state 4 is dispatched to the executor.
	 * - Active: a task in state 4 is removed from the executor and from its group queue.
	 * - Stopped: the task is cancelled.
	 *
	 * @param task The task configuration.
	 */
	private fun dispatch(task: Job) {
		task.pipeline?.let { state ->
			when (state.current) {
				FlagTracker.State.Active -> {
					// The task stays registered in state 4, so a later Idle dispatch hands it to
					// dispatchNext again. Its pending slot is freed, so reserve can grant it anew.
					synchronized(lock) {
						if (task.getState() == 4) {
							getTask(task.serial)?.also { prevTask ->
								prevTask.action?.let { action ->
									executor.removeTask(action.future)
								} ?: (prevTask.runnable as? PriorityTask<*>)?.let { runnable ->
									executor.removeTask(runnable)
								}

								removeQueued(task)
								releasePending(task.retries, task.serial)
							}
						}
					}
				}

				FlagTracker.State.Idle -> {
					when (task.getState()) {
						3 -> {
							startTask(task)
						}

						4 -> {
							dispatchNext(task)
						}

						else -> {
							// Do nothing
						}
					}
				}

				FlagTracker.State.Stopped -> {
					cancel(task.serial)
				}
			}
		}
	}

	/**
	 * Determines whether the current thread is the main thread.
	 *
	 * @return Boolean true if the code is executing on the main (UI) thread; false otherwise.
	 */
	val isMainThread: Boolean get() =
		Looper.getMainLooper() == Looper.myLooper()

	/**
	 * Determines whether the current thread is named "Busy-Logic".
	 */
	val isLogicThread: Boolean get() =
		"Busy-Logic" == Thread.currentThread().name

	/**
	 * Schedules a [Runnable] with a 300ms delay and [Job.Priority.MAIN].
	 *
	 * @param runnable A runnable block to be executed.
	 * @return An integer representing the unique serial ID of the scheduled task.
	 */
	fun post(runnable: Runnable): Int {
		// The runnable always waits 300 ms before it starts and has no pipeline.
		return scheduleDelayed(300, null) { runnable.run() }
	}

	/** Wraps a [Runnable] as a `() -> Unit`, for Java callers of [Job.Builder.block]. */
	class RunnableFunction(private val runnable: Runnable) : () -> Unit {
		override fun invoke() = runnable.run()
	}

	/**
	 * Schedules a [BusyTask] without delay and with [Job.Priority.MEDIUM].
	 *
	 * @param taskRunnable The action to execute.
	 */
	fun scheduleFuture(taskRunnable: BusyTask<*, *, *>): Int {
		return schedule(
			Job.Builder().action(taskRunnable)
				.delay(0, TimeUnit.MILLISECONDS)
				.pipeline(pipeline = null)
				.priority(Job.Priority.MEDIUM)
				.build()
		)
	}

	/**
	 * Executes the given task.
	 *
	 * This function performs the following steps:
	 *
	 * 1. If the task's pipeline is not idle, hand the task to [dispatch].
	 *
	 * 2. Determine the [PriorityTask] to run:
	 *    - The future of the task's action, if present.
	 *    - Otherwise the task's runnable, wrapped into a [PriorityTask] if needed.
	 *
	 * 3. Configure it via [applyTaskConfig].
	 *
	 * 4. Move the task to state 4 and dispatch it.
	 *
	 * @param task  The [Job] object from the internal task map.
	 */
	private fun startTask(task: Job) {
		// Stopped cancels the task. Active leaves it in state 3 until dispatchById sees Idle and
		// starts it again.
		task.pipeline?.let { state ->
			if (state.current != FlagTracker.State.Idle) {
				dispatch(task)
				return
			}
		}

		// The wrapped runnable is stored back on the task so that cancel and dispatch later find
		// the same PriorityTask in the executor and queues.
		val runnable = (task.action?.let { action ->
			action.future
		} ?: task.runnable?.let { runnable ->
			(runnable as? PriorityTask<*>) ?: PriorityTask<Any?>(runnable).also { priorityTask ->
				task.runnable = priorityTask
			}
		}) ?: throw NullPointerException("task.runnable() == null && task.taskRunnable() == null")

		applyTaskConfig(
			runnable = runnable,
			task = task
		)

		if (task.transitionTo(4).not()) {
			return
		}

		dispatchNext(task = task)
	}

	private val callback: StateCallback = object : StateCallback {
		override fun accepts(taskId: Int): Boolean {
			// An untracked id, or a task that moves into state 5, yields false. A non-idle
			// pipeline or a refused move to 5 yields true.
			findTask(id = taskId)?.let { task ->
				task.pipeline?.let { state ->
					if (state.current != FlagTracker.State.Idle) {
						return true
					}
				}

				if (task.transitionTo(5).not()) {
					return true
				}
			}

			return false
		}

		override fun onStateChanged(taskId: Int) {
			// pollTask removes the task from the registry, so a second notification for the same
			// id does nothing.
			pollTask(taskId)?.also { task ->
				task.transitionTo(7)

				unlinkFromGroup(task.retries, task.serial)

				if (task.hasRetries()) {
					// The pending slot is freed before executeNextInGroup runs, so the next queued
					// task can pass the maxCount check in reserve.
					releasePending(task.retries, task.serial)

					executeNextInGroup(task = task)

					removeFromQueue(task = task)
				}
			}
		}
	}

	/**
	 * Applies configuration settings to the given Runnable based on the properties of the Job.
	 *
	 * @param runnable The PriorityTask to be configured.
	 * @param task The Job containing configuration settings.
	 */
	private fun applyTaskConfig(runnable: PriorityTask<*>, task: Job) {
		// Set the task's position in the executor queue
		if (task.exclusive)
			runnable.demoteToBottom()
		else if (task.cancelable)
			runnable.promoteToTop()
		else
			runnable.restore(task.group.toLong())

		// Enable exception rethrow if the task is urgent
		runnable.rethrowExceptions = task.urgent

		runnable.lane = task.priority

		runnable.taskId = task.serial

		// Assign the task's thread name
		runnable.threadName = task.tag
	}

	private val lock = Any()

	private const val DEFAULT_NAME = "Busy"

	/** Name of the thread group used by [BusyThreadFactory] */
	private var threadGroupName: String = DEFAULT_NAME

	private val executor: BusyExecutor = run {
		val cpuCount = Runtime.getRuntime().availableProcessors()
		// For example, 2 CPUs give 8 threads, 4 give 16, and 8 give 32.
		val maxPoolSize = max(8, cpuCount * 4)

		val pool = BusyExecutor(
			cpuCount,
			maxPoolSize,
			TimeUnit.SECONDS,
			BusyThreadFactory()
		)
		pool.listener = callback
		pool
	}

	class BusyThreadFactory : ThreadFactory {

		companion object {
			/**
			 * The global static counter for thread group numbering.
			 * Each new instance of this class will increment this counter to assign a unique identifier to its thread names.
			 */
			private val poolNumber = AtomicInteger(1)
		}

		/**
		 * The thread group of the threads created by this factory.
		 */
		private val group: ThreadGroup

		/**
		 * A counter that is used to assign unique names to each thread created by this factory.
		 * It increments every time a new thread is created, ensuring that each thread has a distinct identifier.
		 */
		private val threadNumber = AtomicInteger(1)

		/**
		 * The prefix used to name each thread created by this factory.
		 * This prefix is combined with the `threadNumber` to form the full name of each thread.
		 * For example, if the pool number is 1 and the thread number is 1, the thread name would be "Busy-1-1".
		 */
		private val namePrefix: String

		init {
			group = ThreadGroup(threadGroupName).apply {
				isDaemon = false
				maxPriority = Thread.MAX_PRIORITY
			}

			// poolNumber is shared by all factories, so the first factory names its threads
			// "Busy-1-1", "Busy-1-2", and so on, and the second uses "Busy-2-".
			namePrefix = "Busy-${poolNumber.getAndIncrement()}-"
		}

		/**
		 * Creates a non-daemon worker thread with normal priority, named after [namePrefix].
		 */
		override fun newThread(r: Runnable): Thread {
			val index = threadNumber.getAndIncrement()

			// Create a new worker thread
			val t = BusyNamedThread(
				task = r, // Start with the provided Runnable
				index = index, // Unique index for the thread
				group = group, // Thread group for organization
				target = r, // Target Runnable for the thread
				name = namePrefix + index // Unique name for the thread
			)

			// The worker's taskId starts as its thread index.
			t.taskId = index // Assign task ID to the worker thread

			// Worker threads are never daemons
			if (t.isDaemon) {
				t.isDaemon = false
			}

			// Set normal priority for the thread
			if (t.priority != Thread.NORM_PRIORITY) {
				t.priority = Thread.NORM_PRIORITY
			}

			return t
		}

		/**
		 * A worker thread that runs with background process priority.
		 *
		 * @param group The thread group to which this named thread belongs.
		 * @param target The runnable task to be executed by this thread.
		 * @param name The name of this thread.
		 */
		inner class BusyNamedThread(
			/** The task to be executed by this thread. */
			private val task: Runnable,

			/** The index of this thread in the pool. */
			private val index: Int,

			/** The thread group this thread belongs to. */
			group: ThreadGroup,

			/** The target runnable task to be executed. */
			target: Runnable,

			/** The name of this thread. */
			name: String
		) : BusyWorker(group, target, name) {

			override fun run() {
				// The thread lowers its own OS scheduling priority once it starts running,
				// regardless of the Java priority set in newThread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

				// Call the superclass run method to execute the BusyWorker's logic
				super.run()
			}
		}
	}

	open class BusyWorker(group: ThreadGroup, target: Runnable, name: String) :
		Thread(group, target, name, 0L) {
		var taskId = 0
		var taskPriority: Job.Priority? = null
		var cancelled = false
		var waiter: PriorityTaskQueue.Waiter? = null
	}

	// Task registry keyed by serial, guarded by tasksLock
	private val tasks = SparseArray<Job>()
	private val tasksLock = ReentrantLock()

	// Map<Group, Set<TaskId>> of the tasks registered in each group
	private val groupIds = SparseArray<MutableSet<Int>>()
	private val groupLock = ReentrantLock()

	/**
	 * Map<Group, Set<TaskId>> of the LEVEL_1 tasks that have been dispatched but not yet finished
	 */
	private val pendingSets = SparseArray<MutableSet<Int>>()
	private val pendingLock = ReentrantLock()

	/**
	 * Queues of LEVEL_1 tasks waiting for a free slot in their group, in priority order.
	 */
	private val queues =
		SparseArray<PriorityBlockingQueue<PriorityTask<*>>>()
	private val queueLock = ReentrantLock()

	/** Thread-safe map access */
	private fun getTask(id: Int): Job? {
		tasksLock.withLock {
			return tasks[id]
		}
	}

	/** Thread-safe map removal */
	private fun takeTask(id: Int): Job? {
		tasksLock.withLock {
			val removedObj = tasks[id]
			if (removedObj != null)
				tasks.remove(id)

			return removedObj
		}
	}

	/** Safe group addition with synchronization */
	private fun addToGroup(groupId: Int, taskId: Int) {
		groupLock.withLock {
			(groupIds[groupId] ?: HashSet<Int>().also { groupIds.put(groupId, it) }).add(taskId)
		}
	}

	/** Safe group removal with synchronization */
	fun unlinkFromGroup(groupId: Int, taskId: Int): Boolean {
		groupLock.withLock {
			val grp = groupIds[groupId] ?: return false
			val removed = grp.remove(taskId)

			// The group key is dropped when its last id leaves, which the LEVEL_2 check relies
			// on.
			if (grp.isEmpty()) groupIds.remove(groupId)

			return removed
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding groupLock while they look up tasks or
	 * change states.
	 */
	private fun getGroupIds(groupId: Int): List<Int>? = groupLock.withLock {
		groupIds[groupId]?.toList()
	}

	/** Thread-safe removal from the pending set */
	private fun removePending(groupId: Int, taskId: Int): Boolean {
		pendingLock.withLock {
			val set = pendingSets[groupId] ?: return false
			val removed = set.remove(taskId)

			// Dropping an empty set makes countPending report 0 for the group.
			if (set.isEmpty()) pendingSets.remove(groupId)

			return removed
		}
	}

	/** Removes the id from the pending set of the group; returns whether it was present */
	fun releasePending(groupId: Int, taskId: Int): Boolean {
		return removePending(groupId, taskId)
	}

	/** Safe count access for validation */
	private fun countPending(groupId: Int): Int {
		pendingLock.withLock {
			return pendingSets[groupId]?.size ?: 0
		}
	}

	/** Adds the task to its group queue unless already queued */
	private fun enqueue(task: Job) {
		queueLock.withLock {
			val queue =
				queues[task.retries] ?: PriorityBlockingQueue<PriorityTask<*>>().also {
					queues.put(task.retries, it)
				}

			val future = task.action?.future ?: (task.runnable as? PriorityTask<*>)

			future?.also { priorityTask ->
				if (priorityTask !in queue) {
					queue.add(priorityTask)
				}
			} ?: throw NullPointerException("task.runnable() == null && task.taskRunnable() == null")
		}
	}

	/** Removes the head of the group queue and returns its task */
	private fun pollQueued(groupId: Int): Job? {
		queueLock.withLock {
			val queue = queues[groupId] ?: return null
			val future = queue.poll()

			// An empty queue is dropped, so peekQueued returning null means no task of the group
			// is waiting.
			if (queue.isEmpty()) queues.remove(groupId)

			return future?.taskId?.let { taskId ->
				getTask(taskId)
			}
		}
	}

	/** Returns the task at the head of the group queue */
	private fun peekQueued(groupId: Int): Job? {
		queueLock.withLock {
			val queue = queues[groupId] ?: return null
			val future = queue.peek() ?: return null

			return future.taskId.let { taskId ->
				getTask(taskId)
			}
		}
	}

	/** Thread-safe queue removal */
	private fun removeQueued(task: Job): Boolean {
		// Only LEVEL_1 tasks with retries are ever queued, so other tasks return false without
		// taking the lock.
		if (task.hasRetries().not() || task.kind != Job.Mode.LEVEL_1) return false

		queueLock.withLock {
			val queue = queues[task.retries] ?: return@removeQueued false

			val future = task.action?.future ?: (task.runnable as? PriorityTask<*>)
			val removed = future != null && queue.remove(future)

			if (queue.isEmpty()) queues.remove(task.retries)

			return removed
		}
	}

	/**
	 * Picks the task to run for LEVEL_1 mode: the task is queued while its group has no free slot
	 * or other tasks are waiting, and the head of the queue is taken when a slot is free.
	 * Tasks of other modes are returned unchanged.
	 */
	private fun reserve(task: Job): Job? {
		// Tasks of other modes are not counted in pendingSets and so have no group limit.
		if (task.hasRetries().not() || task.kind != Job.Mode.LEVEL_1) return task

		// ⚠️ Synchronize all related operations
		queueLock.withLock {
			var next: Job? = null

			// Enqueue first and then take the head, so a newcomer never overtakes tasks already
			// waiting in its group. The head may be the newcomer itself if it sorts first. The
			// head runs only while the group's pending count is below its maxCount.
			if (peekQueued(task.retries) != null) {
				enqueue(task)
				// Reserve promote
				peekQueued(task.retries)?.let { head ->
					if (countPending(head.retries) < head.maxCount) {
						next = pollQueued(head.retries)
					}
				}
			} else if (countPending(task.retries) >= task.maxCount) {
				enqueue(task)
			} else {
				next = task
			}

			// The slot is claimed while queueLock is still held, so the count check and the claim
			// cannot interleave with another dispatcher. Locks are always taken queueLock first,
			// then pendingLock or tasksLock.
			next?.also { reserved ->
				pendingLock.withLock {
					(pendingSets[reserved.retries] ?: HashSet<Int>().also { set ->
						pendingSets.put(reserved.retries, set)
					}).add(reserved.serial)
				}
			}

			return next
		}
	}

	/**
	 * Dispatches the next queued task of the task's group
	 */
	fun executeNextInGroup(task: Job) {
		if (task.hasRetries()) {
			pollQueued(task.retries)?.also { next ->
				dispatchNext(task = next)
			}
		}
	}

	/** Reserves a slot for the task and hands it to the executor */
	private fun dispatchNext(task: Job) {
		val next = reserve(task) ?: return

		val action = next.action
		val runnable = next.runnable as? PriorityTask<*>

		// The action is preferred over the runnable, matching the choice in startTask.
		if (action != null) {
			executor.execute(action)
		} else if (runnable != null) {
			executor.enqueue(runnable)
		}
	}

	/**
	 * Removes the task from its group queue
	 */
	fun removeFromQueue(task: Job): Boolean {
		return removeQueued(task)
	}
}
