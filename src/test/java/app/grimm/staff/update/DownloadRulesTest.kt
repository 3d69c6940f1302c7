/*
 * Tests the download limits without Android. BoundedDownload.copy writes a stream to a target only
 * when it has exactly the declared size and SHA-256 and is not cancelled. PinnedHttpsClient, given
 * a scripted connection, caps the manifest at 64 KiB of strict UTF-8 and refuses a download whose
 * status, length or URL the manifest does not allow. A failing case leaves no partial file, and a
 * file already at the target is neither replaced nor removed.
 */
package app.grimm.staff.update

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

class DownloadRulesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * 300,000 bytes cycling through 0..250; sha is their SHA-256 as lowercase hex, the form the
     * served manifest must use.
     */
    private val body = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val url = "https://updates.example/releases/android/2/app-2.0.apk"
    private fun target() = File(folder.root, "download.apk")

    private fun copy(size: Long = body.size.toLong(), hash: String = sha, cancelled: () -> Boolean = { false }) =
        BoundedDownload.copy(ByteArrayInputStream(body), target(), size, hash, cancelled = cancelled)

    @Test
    fun copyKeepsOnlyTheDeclaredBytes() {
        val seen = mutableListOf<Long>()
        // The progress callback's first argument is the byte count so far, and its last value must
        // equal the full 300,000.
        BoundedDownload.copy(ByteArrayInputStream(body), target(), body.size.toLong(), sha, { done, _ -> seen += done }) { false }
        assertArrayEquals(body, target().readBytes())
        assertEquals(body.size.toLong(), seen.last())
        target().delete()

        // One byte short of the stream, one byte over it, or a reversed hash each throw
        // IOException; the short case leaves no target file.
        assertThrows(IOException::class.java) { copy(size = body.size - 1L) }
        assertFalse(target().exists())
        assertThrows(IOException::class.java) { copy(size = body.size + 1L) }
        assertThrows(IOException::class.java) { copy(hash = sha.reversed()) }
        var reads = 0
        // The cancel check answers true from its third call on, so the copy stops part-way with
        // CancellationException and nothing is left at the target.
        assertThrows(CancellationException::class.java) { copy { ++reads > 2 } }
        assertFalse(target().exists())

        // An existing target makes copy throw IOException, and its contents survive unchanged.
        target().writeText("earlier")
        assertThrows(IOException::class.java) { copy() }
        assertEquals("earlier", target().readText())
    }

    /**
     * Builds a client whose connection returns the given status, body and Content-Length with no
     * network; the certificate and cipher suite answers are empty.
     */
    private fun server(status: Int = 200, served: ByteArray = body, length: Long = served.size.toLong()) =
        PinnedHttpsClient { address ->
            object : HttpsURLConnection(address) {
                override fun getResponseCode() = status
                override fun getInputStream(): InputStream = ByteArrayInputStream(served)
                override fun getContentLengthLong() = length
                override fun getCipherSuite() = ""
                override fun getLocalCertificates() = null
                override fun getServerCertificates() = arrayOf<Certificate>()
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
            }
        }

    @Test
    fun manifestIsAStrictUtf8BodyOfAtMost64KiB() {
        // A two-byte é survives decoding, and exactly 65,536 bytes pass; 65,537 bytes, the
        // malformed UTF-8 pair 0xC3 0x28 and a 404 each throw IOException.
        assertEquals("{\"notes\":\"é\"}", server(served = "{\"notes\":\"é\"}".toByteArray()).readManifest())
        assertEquals(65536, server(served = ByteArray(65536) { 'a'.code.toByte() }).readManifest().length)
        assertThrows(IOException::class.java) { server(served = ByteArray(65537)).readManifest() }
        assertThrows(IOException::class.java) { server(served = byteArrayOf(0xC3.toByte(), 0x28)).readManifest() }
        assertThrows(IOException::class.java) { server(status = 404).readManifest() }
    }

    @Test
    fun downloadRefusesWhatTheManifestDoesNotDeclare() {
        // The manifest declares this body's exact size and hash, so the first download succeeds
        // byte for byte.
        val manifest = UpdateManifest(2, "2.0", 22, url, body.size.toLong(), sha, "")
        server().download(manifest, target()) { false }
        assertArrayEquals(body, target().readBytes())
        target().delete()
        // A redirect status, or a Content-Length one byte above the declared size, throws
        // IOException and leaves no file.
        assertThrows(IOException::class.java) { server(status = 302).download(manifest, target()) { false } }
        assertThrows(IOException::class.java) { server(length = body.size + 1L).download(manifest, target()) { false } }
        assertFalse(target().exists())
        // Pointing apkUrl at another path on the same host throws IllegalArgumentException rather
        // than IOException.
        assertThrows(IllegalArgumentException::class.java) {
            server().download(manifest.copy(apkUrl = URL("https://updates.example/app.apk").toString()), target()) { false }
        }
    }
}
