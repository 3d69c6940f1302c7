/*
 * Fetches the update manifest text and downloads the release APK over HTTPS through a replaceable
 * connection factory. Both requests disable redirects, share the same timeouts, accept only status
 * 200 and always disconnect in a finally block. The manifest is buffered in memory and decoded as
 * strict UTF-8. The APK URL must first pass ReleaseUrlPolicy, and the body is then handed to
 * BoundedDownload.copy with the expected size, hash, progress and cancellation callbacks.
 */
package app.grimm.staff.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

class PinnedHttpsClient(private val open: (URL) -> HttpsURLConnection = { url -> url.openConnection() as HttpsURLConnection }) {
    fun readManifest(): String {
        val connection = open(URL("https://updates.example/updates/android/stable.json"))
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Manifest HTTP error")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before each write, so a body of exactly 65536 bytes
                    // passes, one more byte fails, and the rest of the stream is never read.
                    if (output.size() + read > 64 * 1024) throw IOException("Manifest too large")
                    output.write(buffer, 0, read)
                }
            }
            // Strict UTF-8: malformed or unmappable bytes fail instead of being replaced
            val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            return decoder.decode(ByteBuffer.wrap(output.toByteArray())).toString()
        } finally {
            connection.disconnect()
        }
    }

    fun download(manifest: UpdateManifest, target: File, progress: (Long, Long) -> Unit = { _, _ -> }, cancelled: () -> Boolean) {
        require(ReleaseUrlPolicy.allowed(manifest.apkUrl, manifest.versionCode.toLong(), manifest.versionName))
        if (cancelled()) throw CancellationException()
        val connection = open(URL(manifest.apkUrl))
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("APK HTTP error")
            val declared = connection.contentLengthLong
            // A negative length means the server declared none, so only a declared length that
            // differs from apkSizeBytes fails here; BoundedDownload still enforces the expected
            // size.
            if (declared >= 0 && declared != manifest.apkSizeBytes) throw IOException("APK length mismatch")
            BoundedDownload.copy(connection.inputStream, target, manifest.apkSizeBytes, manifest.apkSha256, progress, cancelled)
        } finally {
            connection.disconnect()
        }
    }
}
