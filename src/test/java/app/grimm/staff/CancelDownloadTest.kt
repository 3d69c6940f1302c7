/*
 * Starts a download, cancels it mid-transfer, and checks that the pending call resolves with error
 * cancelled and phase available, after which a fresh download still reaches ready.
 */
package app.grimm.staff

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelDownloadTest {
    @Test
    fun cancelStopsARunningDownload() {
        val activity = Server.startWithUpdate()

        // The stand-in sends the APK at 8 KiB a second, so the download is still running.
        val download = Device.send(activity, "downloadUpdate")
        // Polls every 10 ms until the engine reports downloading, so the cancel lands during the
        // transfer rather than before it starts.
        while (Device.data(activity, "getUpdateState").getString("phase") != "downloading") Thread.sleep(10)
        Device.call(activity, "cancelDownload")
        val cancelled = Device.parse(Device.answer(activity, download)).getJSONObject("data")
        assertEquals("cancelled", cancelled.getString("error"))
        assertEquals("available", cancelled.getString("phase"))

        assertEquals("ready", Device.data(activity, "downloadUpdate").getString("phase"))
    }
}
