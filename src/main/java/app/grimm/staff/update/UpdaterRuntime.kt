package app.grimm.staff.update

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-owned update runtime.
 *
 * [start] builds the engine off the caller's thread. [engine] stays null until then,
 * and [failed] is set if initialization throws.
 */
object UpdaterRuntime {
    /** The engine once initialized on the background thread, else null. */
    @Volatile
    var engine: UpdateEngine? = null
        private set

    /** True if initialization threw. */
    @Volatile
    var failed = false
        private set

    /**
     * Read and written only inside the synchronized start, so it needs no volatile.
     */
    private var started = false

    /** Single background thread for update work. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Whether an operation is running. */
    val busy = AtomicBoolean(false)

    /** Run staging reconciliation and engine construction off the caller's thread, exactly once process-wide. */
    @Synchronized
    fun start(context: Context) {
        // Once set, started never resets, so a start that failed is not retried in this process.
        if (started) return
        started = true
        // Keep only the application context, since the executor task outlives any caller.
        val appContext = context.applicationContext
        executor.execute {
            try {
                // Resolve any interrupted staging before the engine is built.
                StagingRecovery.reconcile(appContext)
                // Assigned only after reconcile returns; the volatile write makes the engine
                // visible to other threads.
                engine =
                    UpdateEngine(
                        appContext,
                        PinnedUpdateSource(),
                        "grimm-update",
                    )
            } catch (e: Exception) {
                // Record the failure so callers can surface it.
                failed = true
            }
        }
    }
}
