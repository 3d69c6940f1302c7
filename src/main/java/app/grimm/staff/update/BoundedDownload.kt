/*
 * Streams an APK into a newly created file while counting bytes and hashing them with SHA-256, and
 * enforces the declared size and hash. Cancellation is polled before each read and again before
 * the sync. On any failure the target is deleted and the error is rethrown.
 */
package app.grimm.staff.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object BoundedDownload {
    private const val MAX_APK_BYTES = 262_144_000L

    fun copy(
        input: InputStream,
        target: File,
        size: Long,
        sha: String,
        progress: (Long, Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean,
    ) {
        require(size in 1..MAX_APK_BYTES)
        require(Regex("[0-9a-f]{64}").matches(sha))
        // createNewFile fails when the file already exists, so an existing file is never reused or
        // overwritten.
        if (!target.createNewFile()) throw IOException("Temporary file already exists")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            input.use { stream ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    if (cancelled()) throw CancellationException()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    total += read
                    // Aborts as soon as the stream passes the declared size, for example at byte
                    // size+1, instead of reading the whole stream first.
                    if (total > size) throw IOException("APK exceeds declared size")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    progress(total, size)
                }
                if (cancelled()) throw CancellationException()
                // Forces the written bytes to disk before the final size and hash comparison.
                output.fd.sync()
            }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (total != size || actual != sha) throw IOException("APK size or hash mismatch")
        } catch (error: Exception) {
            // Never leave a partial or unverified file behind
            if (!target.delete() && target.exists()) target.deleteOnExit()
            throw error
        }
    }
}
