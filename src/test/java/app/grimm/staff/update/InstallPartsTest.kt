/*
 * Tests the install pieces directly against Robolectric's package installer. InstallJournal keeps
 * at most one record and derives its state from that record, the live sessions and the installed
 * version. InstallConsent holds one consent intent for the journaled session and hands it out
 * once. InstallCommitter refuses a session it cannot tie to this package and the journal, and
 * InstallResultReceiver records only a well-formed result for the tracked session.
 */
package app.grimm.staff.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageInstaller.SessionParams
import android.net.Uri
import app.grimm.staff.Installer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallPartsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller

    /**
     * Creates a full-install session, by default for this package, and returns its id.
     */
    private fun session(packageName: String = app.packageName) =
        installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(packageName) })

    @Test
    fun journalHoldsOneRecordAndDerivesItsState() {
        assertEquals("idle", InstallJournal.state(app))
        // A negative id, a third argument of 0, and equal third and fourth arguments are each
        // refused, and no record is left, since the next begin succeeds.
        assertFalse(InstallJournal.begin(app, -1, 1, 2))
        assertFalse(InstallJournal.begin(app, 1, 0, 2))
        assertFalse(InstallJournal.begin(app, 1, 2, 2))
        val id = session()
        assertTrue(InstallJournal.begin(app, id, 1, 3))
        // With a record held, a begin for another session and a staging mark are both refused, and
        // the state reads pending.
        assertFalse(InstallJournal.begin(app, id + 1, 1, 3))
        assertFalse(InstallJournal.markStaging(app))
        assertEquals("pending", InstallJournal.state(app))

        // None of these settles the record: success, a later consent request and a result for
        // id+1, once the session is abandoned and the version is still 1, leave it reading
        // unknown.
        InstallJournal.callback(app, id, PackageInstaller.STATUS_SUCCESS)
        InstallJournal.callback(app, id, PackageInstaller.STATUS_PENDING_USER_ACTION)
        InstallJournal.callback(app, id + 1, PackageInstaller.STATUS_FAILURE)
        installer.abandonSession(id)
        assertEquals("unknown", InstallJournal.state(app))
        // An aborted result marks it failed; raising the installed version to the fourth argument,
        // 3, reads installed, and past it, 4, reads superseded.
        InstallJournal.callback(app, id, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("failed", InstallJournal.state(app))
        Installer.installed(3, "3.0")
        assertEquals("installed", InstallJournal.state(app))
        Installer.installed(4, "4.0")
        assertEquals("superseded", InstallJournal.state(app))

        // Only after clear can a staging mark be set, and a mark with no record reads
        // recovery_required.
        InstallJournal.clear(app)
        assertTrue(InstallJournal.markStaging(app))
        assertEquals("recovery_required", InstallJournal.state(app))
    }

    @Test
    fun consentIsHeldForTheTrackedSessionAndHandedOutOnce() {
        val id = session()
        val consent = Intent("consent")
        // An offer for a session the journal does not track is dropped, so take finds nothing.
        InstallConsent.offer(app, id, consent)
        assertNull(InstallConsent.take(id))
        InstallJournal.begin(app, id, 1, 2)
        InstallConsent.offer(app, id, consent)
        // The first offer is kept and a later one does not replace it; take for another id gets
        // nothing, and the held intent comes out once.
        InstallConsent.offer(app, id, Intent("later"))
        assertNull(InstallConsent.take(id + 1))
        assertEquals("consent", InstallConsent.take(id)!!.action)
        assertNull(InstallConsent.take(id))
    }

    @Test
    fun committerRefusesWhatItCannotVouchFor() {
        val other = session("app.other")
        // Refused: a session for another package, an id with no session, equal third and fourth
        // arguments, and the pair 2, 3.
        assertFalse(InstallCommitter.commit(app, other, 1, 2))
        val id = session()
        assertFalse(InstallCommitter.commit(app, id + 100, 1, 2))
        assertFalse(InstallCommitter.commit(app, id, 1, 1))
        assertFalse(InstallCommitter.commit(app, id, 2, 3))
        InstallJournal.begin(app, other, 1, 2)
        // While the journal tracks another session, commit refuses and the other id stays; after
        // clear the same call succeeds and journals id.
        assertFalse(InstallCommitter.commit(app, id, 1, 2))
        assertEquals(other, InstallJournal.currentId(app))
        InstallJournal.clear(app)
        assertTrue(InstallCommitter.commit(app, id, 1, 2))
        assertEquals(id, InstallJournal.currentId(app))
    }

    @Test
    fun receiverRecordsOnlyAResultForTheTrackedSession() {
        val id = session()
        InstallJournal.begin(app, id, 1, 2)
        // The session is abandoned first, so without a recorded result the state reads unknown.
        installer.abandonSession(id)
        // Builds a result broadcast with id in EXTRA_SESSION_ID, while the data URI, status and
        // action vary per case.
        fun receive(data: String, status: Int?, action: String = InstallResultReceiver.ACTION) =
            InstallResultReceiver().onReceive(app, Intent(action, Uri.parse(data))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .apply { status?.let { putExtra(PackageInstaller.EXTRA_STATUS, it) } })
        // Ignored: a data URI naming id+1 although the extra names id, a result with no status,
        // and a foreign action.
        receive("grimm-update://install/${id + 1}", PackageInstaller.STATUS_FAILURE)
        receive("grimm-update://install/$id", null)
        receive("grimm-update://install/$id", PackageInstaller.STATUS_FAILURE, action = "other")
        assertEquals("unknown", InstallJournal.state(app))
        receive("grimm-update://install/$id", PackageInstaller.STATUS_FAILURE)
        assertEquals("failed", InstallJournal.state(app))
    }
}
