/*
 * Drives the download through a corrupted APK, an APK signed with another key and a good release,
 * and checks that only the one that verifies is kept. A failed download leaves the phase available
 * with 0 bytes downloaded; a verified one stays ready across later checks, even failing ones,
 * until a newer release needs its own download.
 */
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

        // The served APK no longer matches the manifest's hash.
        val apk = Server.apk(2, "2.0")
        val bytes = apk.readBytes()
        // Flips the lowest bit of the middle byte, so the size is unchanged but the SHA-256 no
        // longer matches.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
        apk.writeBytes(bytes)
        assertFailed(activity)

        // Republishes 2.0 signed with the other.p12 keystore instead of the release key.
        Server.release(2, "2.0", key = "other.p12")
        assertFailed(activity)

        Server.release(2, "2.0")
        assertEquals("available", Device.data(activity, "checkForUpdate").getString("phase"))
        val ready = Device.data(activity, "downloadUpdate")
        assertEquals("ready", ready.getString("phase"))
        assertEquals(Server.apk(2, "2.0").length(), ready.getLong("downloaded"))
        assertEquals("ready", Device.data(activity, "getUpdateState").getString("phase"))

        // Checking again, or a check that fails, keeps the verified download.
        assertEquals(ready.toString(), Device.data(activity, "checkForUpdate").toString())
        Server.manifest.delete()
        val failed = Device.data(activity, "checkForUpdate")
        assertEquals("check_failed", failed.getString("error"))
        assertEquals("ready", failed.getString("phase"))
        // A newer release needs its own download.
        Server.release(3, "3.0")
        val newer = Device.data(activity, "checkForUpdate")
        assertEquals("available", newer.getString("phase"))
        assertEquals(0, newer.getLong("downloaded"))
    }

    /**
     * Each refusal starts from a fresh check, so the engine is at available before the download is
     * tried.
     */
    private fun assertFailed(activity: MainActivity) {
        assertEquals("available", Device.data(activity, "checkForUpdate").getString("phase"))
        val failed = Device.data(activity, "downloadUpdate")
        assertEquals("download_failed", failed.getString("error"))
        assertEquals("available", failed.getString("phase"))
        assertEquals(0, failed.getLong("downloaded"))
    }
}
