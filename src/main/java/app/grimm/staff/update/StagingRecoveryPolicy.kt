/*
 * Keeps the marker unless it is set without a journal, clears it when no sessions remain, and
 * abandons only a lone session of the own package whose sealed flag is false; a null flag keeps.
 */
package app.grimm.staff.update

object StagingRecoveryPolicy {
    data class Session(val id: Int, val packageName: String?, val sealed: Boolean?)
    enum class Action { KEEP, CLEAR, ABANDON }
    fun decide(marked: Boolean, journalExists: Boolean, ownPackage: String, sessions: List<Session>) = when {
        !marked || journalExists -> Action.KEEP
        sessions.isEmpty() -> Action.CLEAR
        sessions.size != 1 -> Action.KEEP
        sessions.single().packageName == ownPackage && sessions.single().sealed == false -> Action.ABANDON
        else -> Action.KEEP
    }
}
