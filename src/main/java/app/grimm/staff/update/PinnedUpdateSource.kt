/*
 * Adapts UpdateSource to one PinnedHttpsClient, passing manifest reads and downloads straight
 * through.
 */
package app.grimm.staff.update

import java.io.File

class PinnedUpdateSource : UpdateSource {
    private val client = PinnedHttpsClient()
    override fun manifest(): String = client.readManifest()
    override fun download(m: UpdateManifest, f: File, progress: (Long, Long) -> Unit, cancelled: () -> Boolean) = client.download(m, f, progress, cancelled)
}
