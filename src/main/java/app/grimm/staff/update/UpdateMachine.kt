package app.grimm.staff.update

/**
 * The update lifecycle as an explicit state machine, checked in one place per
 * transition. A generation counter makes continuations bound to an older check
 * or download harmless once the machine has moved on, and a cancel flag marks
 * the current download as cancelled.
 */
class UpdateMachine {
    enum class Phase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, INSTALLING }

    private var cancelled = false
    private var generation = 0L
    private var current = Phase.IDLE
    private var checkedFrom = Phase.IDLE

    @Synchronized
    fun phase(): Phase = current

    @Synchronized
    fun beginCheck(): Long? {
        val from = current
        // Checks may start only from IDLE, AVAILABLE or READY, never while downloading or
        // installing.
        if (from != Phase.IDLE && from != Phase.AVAILABLE && from != Phase.READY) return null
        checkedFrom = from
        current = Phase.CHECKING
        // Bumping the generation also outdates any earlier download token, so isCancelled reports
        // true for it.
        return ++generation
    }

    /**
     * An available update lands in READY when [verified] says the downloaded file matches it; by
     * default, when the check began from READY, so a failed check keeps a ready download.
     */
    @Synchronized
    fun endCheck(token: Long, available: Boolean, verified: Boolean = checkedFrom == Phase.READY) {
        // A result from a superseded check, or one arriving after the phase moved on, is ignored.
        if (current != Phase.CHECKING || token != generation) return
        current = if (!available) Phase.IDLE else if (verified) Phase.READY else Phase.AVAILABLE
    }

    @Synchronized
    fun beginDownload(): Long? {
        if (current != Phase.AVAILABLE) return null
        // Clear a cancel left over from an earlier download so this one does not start cancelled.
        cancelled = false
        current = Phase.DOWNLOADING
        return ++generation
    }

    /** Request cancellation of the current download. Only meaningful while downloading. */
    @Synchronized
    fun cancelDownload() {
        if (current == Phase.DOWNLOADING) cancelled = true
    }

    /** True when cancellation was requested or a newer operation superseded this one. */
    @Synchronized
    fun isCancelled(token: Long): Boolean = token != generation || cancelled

    /**
     * Settle a download. A cancelled or unverified download returns to AVAILABLE
     * for a fresh Download rather than landing in READY.
     */
    @Synchronized
    fun endDownload(token: Long, verified: Boolean) {
        if (current != Phase.DOWNLOADING || token != generation) return
        // Cancelled or unverified downloads go back to AVAILABLE, never READY.
        current = if (verified && !cancelled) Phase.READY else Phase.AVAILABLE
    }

    @Synchronized
    fun beginInstall(): Boolean {
        if (current != Phase.READY) return false
        current = Phase.INSTALLING
        return true
    }

    /** Returns an installing machine to READY so the install can be retried. */
    @Synchronized
    fun installFailed(): Boolean {
        if (current != Phase.INSTALLING) return false
        current = Phase.READY
        return true
    }

    @Synchronized
    fun restoreAvailable(): Boolean {
        // Restores apply only to a fresh IDLE machine, so they cannot overwrite a phase already in
        // progress.
        if (current != Phase.IDLE) return false
        current = Phase.AVAILABLE
        return true
    }

    @Synchronized
    fun restoreReady(): Boolean {
        if (current != Phase.IDLE) return false
        current = Phase.READY
        return true
    }

    /** Moves an installing machine back to AVAILABLE. */
    @Synchronized
    fun invalidateInstalling(): Boolean {
        if (current != Phase.INSTALLING) return false
        current = Phase.AVAILABLE
        return true
    }
}
