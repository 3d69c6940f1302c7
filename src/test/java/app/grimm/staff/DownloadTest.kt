package app.grimm.staff

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun downloadKeepsOnlyTheApkThatVerifies() {
        val activity = Server.startWithUpdate()

        val ready = Device.data(activity, "downloadUpdate")
        assertEquals("ready", ready.getString("phase"))
        assertEquals(Server.apk(2, "2.0").length(), ready.getLong("downloaded"))
        assertEquals("ready", Device.data(activity, "getUpdateState").getString("phase"))

        // The served APK no longer matches the manifest's hash.
        val apk = Server.apk(2, "2.0")
        val bytes = apk.readBytes()
        bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
        apk.writeBytes(bytes)
        assertFailed(activity)

        Server.release(2, "2.0", key = "other.p12")
        assertFailed(activity)
    }

    private fun assertFailed(activity: MainActivity) {
        assertEquals("available", Device.data(activity, "checkForUpdate").getString("phase"))
        val failed = Device.data(activity, "downloadUpdate")
        assertEquals("download_failed", failed.getString("error"))
        assertEquals("available", failed.getString("phase"))
        assertEquals(0, failed.getLong("downloaded"))
    }
}
