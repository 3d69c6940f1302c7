/*
 * Checks that ApkIdentityVerifier accepts the served APK only when its version code, version name
 * and minSdk match the manifest and it carries the release certificate that Device.prepare
 * installs.
 */
package app.grimm.staff.update

import app.grimm.staff.Device
import app.grimm.staff.Server
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkIdentityVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun served() = ManifestPolicy.parse(Server.manifest.readText(), 1, 35)!!

    @Test
    fun acceptsOnlyThisAppsReleaseOfTheManifestsVersion() {
        Server.release(3, "3.0")
        Device.prepare()
        val manifest = served()
        val apk = Server.apk(3, "3.0")
        assertTrue(ApkIdentityVerifier.verify(context, apk, manifest))
        assertFalse(ApkIdentityVerifier.verify(context, apk, manifest.copy(versionCode = 4)))
        assertFalse(ApkIdentityVerifier.verify(context, apk, manifest.copy(versionName = "3.1")))
        assertFalse(ApkIdentityVerifier.verify(context, apk, manifest.copy(minSdk = 23)))

        // Republished with another key, the APK no longer carries the release certificate, so even
        // its own fresh manifest fails.
        Server.release(3, "3.0", key = "other.p12")
        assertFalse(ApkIdentityVerifier.verify(context, apk, served()))
    }
}
