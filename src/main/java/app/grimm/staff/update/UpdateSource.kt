package app.grimm.staff.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** The channel the updater reads: where it gets the manifest and how it pulls the APK. */
interface UpdateSource {
    @Throws(IOException::class)
    fun manifest(): String

    /**
     * Callers must handle NoSuchAlgorithmException as well as IOException from a download.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(
        manifest: UpdateManifest,
        target: File,
        onProgress: (Long, Long) -> Unit,
        cancelled: () -> Boolean,
    )
}
