/*
 * Holds at most one pending install consent intent in memory, keyed by session id. offer stores a
 * copy only when the journal matches and nothing is held yet; take hands it out once for the
 * matching id and clears it.
 */
package app.grimm.staff.update

import android.content.Context
import android.content.Intent

object InstallConsent {
    private var sessionId: Int? = null
    private var pending: Intent? = null

    @Synchronized
    fun clear() { sessionId = null; pending = null }

    @Synchronized
    fun offer(c: Context, id: Int, intent: Intent) {
        if (InstallJournal.matches(c, id) && pending == null) {
            sessionId = id; pending = Intent(intent)
        }
    }

    @Synchronized
    fun take(id: Int): Intent? = if (sessionId == id) {
        pending.also { sessionId = null; pending = null }
    } else null
}
