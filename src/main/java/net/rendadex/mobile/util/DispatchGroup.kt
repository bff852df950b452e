package net.rendadex.mobile.util

/**
 * The DispatchGroup class mimics the DispatchGroup as defined in Swift. Tasks
 * operate under the table semantics of a group once a task enters and exits a
 * group. Tasks within a group may be run across several threads in parallel.  Once
 * all tasks in a group are complete (the enter count equals the exit count) it
 * notifies a callback set by the receiver of completion.  This way the receiver
 * can act knowing all tasks have completed.
 *
 * The class may be re-used as long as tasks added to a group complete before any
 * re-use occurs.
 */
class DispatchGroup {
    @Volatile
    private var entryCount = 0
    /**
     * The hash code tells apart log lines from different groups.
     */
    private val log = Logger(DispatchGroup::class.java.simpleName + " (" + hashCode() + ")")
    private var notifier: () -> Unit = { }

    /**
     * Instruct the group that it should wait for a task to finish before
     * notifying the group once all the tasks have separately called leave
     */
    fun enter() {
        log.d("Group entered")
        synchronized(this) {
            entryCount++
        }
    }

    /**
     * Inform the group that a previously entered task may leave. When all tasks which have
     * entered a group have left, the group is complete.
     */
    fun leave() {
        log.d("Group exited")
        synchronized(this) {
            // Each leave re-checks the count, so the leave that brings it to zero runs the
            // callback on that caller's thread.
            entryCount--
            notifyGroup()
        }
    }

    /**
     * Set the callback to invoke when all tasks within the group have exited/left
     * @param notifier The callback to notify the waiting caller that all tasks are complete
     */
    fun notify(notifier: () -> Unit) {
        log.d("Group set notification callback")
        synchronized(this) {
            this.notifier = notifier
            // If nothing is pending, the callback runs immediately during this call.
            notifyGroup()
        }
    }

    private fun notifyGroup() {
        synchronized(this) {
            log.d("Notify group: $entryCount")
            // The callback runs every time the count reaches zero, not just once per group.
            if (entryCount == 0) {
                log.d("Group notified")
                notifier()
            }
        }
    }

    fun reset() {
        log.d("Group reset")
        synchronized(this) {
            entryCount = 0
            // Clearing the callback keeps a re-used group from invoking the previous owner's
            // notifier.
            notifier = { }
        }
    }
}
