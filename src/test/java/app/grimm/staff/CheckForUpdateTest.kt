/*
 * Publishes releases and checks what checkForUpdate returns: an available update carrying the
 * manifest's version, APK size and notes; idle with no update once the served version equals the
 * installed 1; and check_failed with the phase back at idle for a bad or absent manifest.
 */
package app.grimm.staff

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckForUpdateTest {
    @Test
    fun checkReadsAndValidatesTheServedManifest() {
        Server.release(2, "2.0")
        val activity = Device.start()
        Device.awaitEngine()

        val available = Device.data(activity, "checkForUpdate")
        assertEquals("available", available.getString("phase"))
        val update = available.getJSONObject("update")
        assertEquals(2, update.getInt("versionCode"))
        assertEquals("2.0", update.getString("versionName"))
        assertEquals(Server.apk(2, "2.0").length(), update.getLong("size"))
        assertEquals("Release 2.0", update.getString("releaseNotes"))
        assertEquals("available", Device.data(activity, "getUpdateState").getString("phase"))

        Server.release(1, "1.0")
        val current = Device.data(activity, "checkForUpdate")
        assertEquals("idle", current.getString("phase"))
        assertFalse(current.has("update"))

        val valid = Server.manifest.readText()
        val sha = JSONObject(valid).getString("apkSha256")
        // Three bad manifests in turn: the key renamed to minSDK, the hash in upper case, and no
        // manifest file at all. Each must fail the check rather than be read leniently.
        for (served in listOf(valid.replace("\"minSdk\"", "\"minSDK\""), valid.replace(sha, sha.uppercase()), null)) {
            if (served == null) Server.manifest.delete() else Server.manifest.writeText(served)
            val failed = Device.data(activity, "checkForUpdate")
            assertEquals("check_failed", failed.getString("error"))
            assertEquals("idle", Device.data(activity, "getUpdateState").getString("phase"))
        }
    }
}
