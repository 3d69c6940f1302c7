/*
 * Adapts UpdateSource to one PinnedHttpsClient, passing manifest reads and downloads straight
 * through.
 */
package app.grimm.staff.update

import java.io.File

class PinnedUpdateSource : UpdateSource {
    private val client = PinnedHttpsClient()
    override fun manifest(): String = client.readManifest()
    override fun download(manifest: UpdateManifest, target: File, onProgress: (Long, Long) -> Unit, cancelled: () -> Boolean) = client.download(manifest, target, onProgress, cancelled)
}
