/*
 * Acts only when a staging marker exists without an install journal record. It lists this app's
 * installer sessions and lets StagingRecoveryPolicy choose to keep the marker, clear it, or
 * abandon the single session. Calls are serialized on the object, and any exception ends the pass
 * without rethrowing.
 */
package app.grimm.staff.update

import android.content.Context

object StagingRecovery {
    @Synchronized fun reconcile(c: Context) {
        try {
            val marked = InstallJournal.hasStaging(c)
            val journal = InstallJournal.hasRecord(c)
            if (!marked || journal) return
            val installer = c.packageManager.packageInstaller
            val sessions = installer.mySessions.map {
                StagingRecoveryPolicy.Session(it.sessionId, it.appPackageName, it.isSealed)
            }
            when (StagingRecoveryPolicy.decide(marked, journal, c.packageName, sessions)) {
                StagingRecoveryPolicy.Action.KEEP -> Unit
                StagingRecoveryPolicy.Action.CLEAR -> InstallJournal.clearStaging(c)
                StagingRecoveryPolicy.Action.ABANDON -> {
                    val id = sessions.single().id
                    installer.abandonSession(id)
                    // The marker is cleared only once the abandoned id is gone from the session
                    // list, so it survives if abandoning did not take effect.
                    if (installer.mySessions.none { it.sessionId == id }) InstallJournal.clearStaging(c)
                }
            }
        } catch (e: Exception) {
        }
    }
}
