/*
 * Checks two recovery decisions that need no setup or shared state. InstallRecovery.classify sorts
 * a recorded install by comparing version numbers. StagingRecoveryPolicy.decide picks whether a
 * staged install session is abandoned, kept or cleared.
 */
package app.grimm.staff.update

import app.grimm.staff.update.InstallRecovery.Result
import app.grimm.staff.update.StagingRecoveryPolicy.Action
import app.grimm.staff.update.StagingRecoveryPolicy.Session
import org.junit.Assert.assertEquals
import org.junit.Test

class InstallRulesTest {
    @Test
    fun classifyComparesTheInstalledVersionWithTheRecord() {
        // With the first two arguments held at 10 and 12, a third equal to 12 gives INSTALLED and
        // 13 gives SUPERSEDED. 11 gives PENDING only with true, and 9 gives UNKNOWN.
        assertEquals(Result.INSTALLED, InstallRecovery.classify(10, 12, 12, true))
        assertEquals(Result.SUPERSEDED, InstallRecovery.classify(10, 12, 13, false))
        assertEquals(Result.PENDING, InstallRecovery.classify(10, 12, 11, true))
        assertEquals(Result.UNKNOWN, InstallRecovery.classify(10, 12, 11, false))
        assertEquals(Result.UNKNOWN, InstallRecovery.classify(10, 12, 9, true))
        // A first argument of 0, or one equal to the second, gives UNKNOWN even when the third
        // matches.
        assertEquals(Result.UNKNOWN, InstallRecovery.classify(0, 12, 12, true))
        assertEquals(Result.UNKNOWN, InstallRecovery.classify(12, 12, 12, true))
    }

    @Test
    fun stagingRecoveryAbandonsOnlyALoneUnsealedSessionOfThisApp() {
        val own = "app.grimm.staff"
        // The defaults are marked true and journal false, so each case states only what it
        // changes.
        fun decide(vararg sessions: Session, marked: Boolean = true, journal: Boolean = false) =
            StagingRecoveryPolicy.decide(marked, journal, own, sessions.toList())
        // This is the only case that abandons: one session of this app, with false in its third
        // field.
        assertEquals(Action.ABANDON, decide(Session(7, own, false)))
        assertEquals(Action.CLEAR, decide())
        assertEquals(Action.KEEP, decide(marked = false))
        assertEquals(Action.KEEP, decide(Session(7, own, false), journal = true))
        assertEquals(Action.KEEP, decide(Session(7, own, false), Session(8, own, false)))
        assertEquals(Action.KEEP, decide(Session(7, own, true)))
        // A null third field keeps the session, just as true does.
        assertEquals(Action.KEEP, decide(Session(7, own, null)))
        assertEquals(Action.KEEP, decide(Session(7, "app.other", false)))
    }
}
