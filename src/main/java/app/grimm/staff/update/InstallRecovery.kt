package app.grimm.staff.update

object InstallRecovery {
    /**
     * Example: before 10, expected 12, actual 11 is PENDING while active, otherwise UNKNOWN.
     */
    enum class Result { INSTALLED, PENDING, UNKNOWN, SUPERSEDED }

    // An invalid record or a version code below the recorded one can't be classified.
    fun classify(before: Int, expected: Int, actual: Int, sessionActive: Boolean): Result =
        if (before < 1 || expected <= before || actual < before) Result.UNKNOWN
        else if (actual == expected) Result.INSTALLED
        else if (actual > expected) Result.SUPERSEDED
        else if (sessionActive) Result.PENDING
        else Result.UNKNOWN
}
