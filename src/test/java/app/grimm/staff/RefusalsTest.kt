/*
 * Checks the error codes the plugin returns when a call cannot run: NOT_READY while the engine is
 * unbuilt, INVALID_ARGUMENT for an unknown option, UPDATE_FAILED for an install with nothing
 * downloaded, and BUSY for a check while a download runs.
 */
package app.grimm.staff

import app.grimm.staff.update.UpdaterRuntime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RefusalsTest {
    private fun code(activity: MainActivity, line: String) =
        Device.call(activity, line).getJSONObject("error").getString("code")

    @Test
    fun pluginRefusesWhatItCannotRunNow() {
        Server.release(2, "2.0")
        // Holds the updater's thread, so the engine is not built yet.
        val gate = CountDownLatch(1)
        UpdaterRuntime.executor.execute { gate.await() }
        val activity = Device.start()
        assertEquals("NOT_READY", code(activity, "checkForUpdate"))
        assertEquals("restoring", Device.data(activity, "getUpdateState").getString("phase"))
        // Releasing the latch lets the queued engine build run; awaitEngine then waits for it.
        gate.countDown()
        Device.awaitEngine()

        assertEquals("INVALID_ARGUMENT", code(activity, """checkForUpdate {"force":true}"""))
        assertEquals("UPDATE_FAILED", code(activity, "requestInstall"))
        Device.call(activity, "checkForUpdate")
        val download = Device.send(activity, "downloadUpdate")
        assertEquals("BUSY", code(activity, "checkForUpdate"))
        // The download sent before the refused check still finishes with ready.
        assertEquals("ready", Device.parse(Device.answer(activity, download)).getJSONObject("data").getString("phase"))
    }
}
