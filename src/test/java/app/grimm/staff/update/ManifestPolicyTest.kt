/*
 * Tests ManifestPolicy.parse and ReleaseUrlPolicy.allowed. Parse turns manifest JSON into an
 * UpdateManifest, returns null when the version is not newer than the installed one, and throws
 * IllegalArgumentException for any other deviation. Allowed ties the APK URL to the release's
 * version code and name. Each case starts from one valid manifest and changes a single thing.
 */
package app.grimm.staff.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestPolicyTest {
    /**
     * The value is 64 lowercase hex characters, the length of a SHA-256 digest in hex.
     */
    private val sha = "0123456789abcdef".repeat(4)
    /**
     * The path holds versionCode 2 and versionName 2.0, so the valid manifest passes the URL rule.
     */
    private val url = "https://updates.example/releases/android/2/app-2.0.apk"

    /** The valid manifest's fields as raw JSON, with [changes] applied (null drops the field). */
    private fun manifest(vararg changes: Pair<String, String?>) = (linkedMapOf<String, String?>(
        "schemaVersion" to "1", "applicationId" to "\"app.grimm.staff\"", "versionCode" to "2",
        "versionName" to "\"2.0\"", "minSdk" to "22", "apkUrl" to "\"$url\"", "apkSizeBytes" to "8476",
        "apkSha256" to "\"$sha\"", "releaseNotes" to "\"Faster sync\"",
    ) + changes).filterValues { it != null }.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    /**
     * Every rejection uses installed version 1 and device SDK 35, so the JSON alone decides the
     * outcome.
     */
    private fun rejects(json: String, sdk: Int = 35) {
        assertThrows(IllegalArgumentException::class.java) { ManifestPolicy.parse(json, 1, sdk) }
    }

    @Test
    fun newerManifestParsesAndOneNotNewerGivesNull() {
        assertEquals(UpdateManifest(2, "2.0", 22, url, 8476, sha, "Faster sync"), ManifestPolicy.parse(manifest(), 1, 35))
        // An installed version 2 equals the manifest's versionCode, so the result is null rather
        // than an error.
        assertNull(ManifestPolicy.parse(manifest(), 2, 35))
    }

    @Test
    fun takesExactlyTheKnownFieldsOnce() {
        rejects(manifest("channel" to "\"stable\""))
        rejects(manifest("releaseNotes" to null))
        // A repeated minSdk key must fail even though it carries the same value.
        rejects(manifest().removeSuffix("}") + ",\"minSdk\":22}")
        rejects(manifest("versionCode" to "\"2\""))
        // Any content after the closing brace must also fail.
        rejects(manifest() + "{}")
    }

    @Test
    fun numbersArePlainIntegersInRange() {
        // The raw values cover a leading zero, a fraction, an exponent, a sign and one past
        // Int.MAX_VALUE.
        for (raw in listOf("02", "2.0", "2e0", "-2", "2147483648")) rejects(manifest("versionCode" to raw))
        rejects(manifest("schemaVersion" to "2"))
        rejects(manifest("apkSizeBytes" to "0"))
        // The size is one byte past 250 MiB.
        rejects(manifest("apkSizeBytes" to "${250L * 1024 * 1024 + 1}"))
    }

    @Test
    fun valuesMustFitThisAppThisDeviceAndTheRelease() {
        rejects(manifest("applicationId" to "\"app.grimm.other\""))
        // The manifest's minSdk of 22 is above the device's 21.
        rejects(manifest(), sdk = 21)
        rejects(manifest("apkUrl" to "\"https://updates.example/releases/android/3/app-2.0.apk\""))
        rejects(manifest("apkSha256" to "\"${sha.uppercase()}\""))
        rejects(manifest("apkSha256" to "\"${sha.drop(1)}\""))
        // The notes cases are a control character, a lone surrogate, and 2049 characters of two
        // UTF-8 bytes each.
        rejects(manifest("releaseNotes" to "\"bell\\u0007\""))
        rejects(manifest("releaseNotes" to "\"\\ud800\""))
        rejects(manifest("releaseNotes" to "\"${"я".repeat(2049)}\""))
    }

    @Test
    fun releaseUrlIsTheCanonicalPathOfThatVersion() {
        assertTrue(ReleaseUrlPolicy.allowed(url, 2, "2.0"))
        assertFalse(ReleaseUrlPolicy.allowed("http://updates.example/releases/android/2/app-2.0.apk", 2, "2.0"))
        assertFalse(ReleaseUrlPolicy.allowed(url, 0, "2.0"))
        // The version code is passed as a Long, so a value past Int range reaches the check and is
        // refused.
        assertFalse(ReleaseUrlPolicy.allowed(url.replace("/2/", "/2147483648/"), Int.MAX_VALUE + 1L, "2.0"))
        for (name in listOf("2..0", ".2", "2/0", "a".repeat(65), null)) {
            // A null name is put into the URL as the text "null".
            assertFalse(ReleaseUrlPolicy.allowed(url.replace("2.0", name ?: "null"), 2, name))
        }
    }
}
