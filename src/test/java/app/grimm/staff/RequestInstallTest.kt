/*
 * Checks that requestInstall first sends the user to the unknown-sources settings screen for this
 * package and reports permission_required, then, once the permission is granted, commits exactly
 * one session for app.grimm.staff, recorded in the journal with no staging mark left.
 */
package app.grimm.staff

import android.provider.Settings
import app.grimm.staff.update.InstallJournal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestInstallTest {
    @Test
    fun requestInstallAsksForThePermissionThenCommitsOneSession() {
        val activity = Server.startWithUpdate()
        Device.call(activity, "downloadUpdate")

        assertEquals("permission_required", Device.data(activity, "requestInstall").getString("phase"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:app.grimm.staff", settings.dataString)

        // Grants the permission as the user would in Settings, so the same call now goes past the
        // permission step.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("pending", Device.data(activity, "requestInstall").getString("phase"))
        val session = activity.packageManager.packageInstaller.mySessions.single()
        assertEquals("app.grimm.staff", session.appPackageName)
        assertEquals(session.sessionId, InstallJournal.currentId(activity))
        assertEquals(false, InstallJournal.hasStaging(activity))
    }
}
