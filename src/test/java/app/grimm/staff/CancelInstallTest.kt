/*
 * Checks that cancelInstall abandons a committed session that has no result yet, leaving no
 * session and an idle journal with the download still ready, but leaves an install that has
 * succeeded untouched.
 */
package app.grimm.staff

import android.content.pm.PackageInstaller
import app.grimm.staff.update.InstallJournal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelInstallTest {
    @Test
    fun cancelAbandonsAPendingInstallButNotAnInstalledOne() {
        val activity = Server.startWithUpdate()
        Installer.pending(activity)

        assertEquals("ready", Device.data(activity, "cancelInstall").getString("phase"))
        assertTrue(activity.packageManager.packageInstaller.mySessions.isEmpty())
        assertEquals("idle", InstallJournal.state(activity))

        assertEquals("pending", Device.data(activity, "requestInstall").getString("phase"))
        val session = activity.packageManager.packageInstaller.mySessions.single().sessionId
        // The installed version is set to 2 before the success result, so the device already holds
        // the target version; cancelling then reports installed and the journal keeps the session
        // id.
        Installer.installed(2, "2.0")
        Installer.answer(session, PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", Device.data(activity, "cancelInstall").getString("phase"))
        assertEquals(session, InstallJournal.currentId(activity))
    }
}
