/*
 * Sends the installer's results for a committed session and checks the phase each leaves: a
 * consent request keeps it pending and opens the confirm screen once, a failure reads failed, and
 * a success with the new version on the device reads installed.
 */
package app.grimm.staff

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallResultTest {
    private fun phase(activity: MainActivity) = Device.data(activity, "getUpdateState").getString("phase")

    @Test
    fun installerResultsReachTheApp() {
        val activity = Server.startWithUpdate()
        var session = Installer.pending(activity)

        // The user's consent is asked for, once.
        val consent = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Installer.answer(session, PackageInstaller.STATUS_PENDING_USER_ACTION, consent)
        assertEquals("pending", phase(activity))
        // The consent screen is started once: its action has been started by the first check, and
        // no further screen follows.
        assertEquals(consent.action, shadowOf(activity).nextStartedActivity.action)
        assertEquals("pending", phase(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        Installer.answer(session, PackageInstaller.STATUS_FAILURE)
        assertEquals("failed", phase(activity))
        // A failed session does not discard the verified APK, so a new check reports ready and a
        // second session can be committed.
        assertEquals("ready", Device.data(activity, "checkForUpdate").getString("phase"))

        session = Installer.pending(activity)
        Installer.installed(2, "2.0")
        Installer.answer(session, PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", phase(activity))
    }
}
