/*
 * Checks what a freshly built engine or app start recovers from files that an earlier process
 * left: a verified download comes back as ready with its candidate, a changed APK file falls back
 * to available, and a session left by cut-off staging is abandoned with the journal reset to idle.
 */
package app.grimm.staff

import android.content.pm.PackageInstaller
import app.grimm.staff.update.InstallJournal
import app.grimm.staff.update.PinnedUpdateSource
import app.grimm.staff.update.UpdateEngine
import app.grimm.staff.update.UpdateMachine.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The engine as UpdaterRuntime builds it, over the files that an earlier process left. */
    private fun engine() = UpdateEngine(app, PinnedUpdateSource(), "grimm-update")

    @Test
    fun newEngineRestoresTheStoredUpdate() {
        Server.release(2, "2.0")
        Device.prepare()
        engine().apply { check(); download() }

        val restored = engine().snapshot()
        assertEquals(Phase.READY, restored.phase)
        assertEquals(2, restored.candidate!!.versionCode)
        // One extra byte makes the stored APK fail verification, so the next engine restores only
        // the available update.
        File(app.filesDir, "grimm-update/download.apk").appendText("x")
        assertEquals(Phase.AVAILABLE, engine().snapshot().phase)
    }

    @Test
    fun startAbandonsTheSessionOfAStagingThatWasCutOff() {
        val installer = app.packageManager.packageInstaller
        // A staging mark with no journaled session, plus a live session for this package, is what
        // a process cut off mid-staging leaves; the journal reads this as recovery_required.
        InstallJournal.markStaging(app)
        installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(app.packageName) })
        assertEquals("recovery_required", InstallJournal.state(app))

        Device.start()
        Device.awaitEngine()
        assertTrue(installer.mySessions.isEmpty())
        assertEquals("idle", InstallJournal.state(app))
    }
}
