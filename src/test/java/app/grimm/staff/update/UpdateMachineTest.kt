/*
 * Tests UpdateMachine, a phase machine for check, download and install. Each begin call returns a
 * token, or null or false when the current phase forbids it. End calls hand that token back, so
 * results from superseded or cancelled work are dropped.
 */
package app.grimm.staff.update

import app.grimm.staff.update.UpdateMachine.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateMachineTest {
    /**
     * After a successful check the machine is in the phase that allows a download.
     */
    private fun available() = UpdateMachine().apply { endCheck(beginCheck()!!, true) }

    @Test
    fun refusesTransitionsFromTheWrongPhase() {
        val machine = UpdateMachine()
        // A fresh machine allows neither a download nor an install.
        assertNull(machine.beginDownload())
        assertFalse(machine.beginInstall())
        assertFalse(machine.installFailed())
        assertFalse(machine.invalidateInstalling())
        available().apply {
            beginDownload()
            assertNull(beginCheck())
            assertFalse(restoreReady())
            assertFalse(restoreAvailable())
            assertEquals(Phase.DOWNLOADING, phase())
        }
        // Calling restoreReady on a fresh machine lets an install begin, and invalidating it falls
        // back to AVAILABLE.
        UpdateMachine().apply {
            restoreReady()
            assertTrue(beginInstall())
            assertNull(beginCheck())
            assertTrue(invalidateInstalling())
            assertEquals(Phase.AVAILABLE, phase())
        }
    }

    @Test
    fun staleTokensAreIgnored() {
        val machine = UpdateMachine()
        val first = machine.beginCheck()!!
        machine.endCheck(first, true)
        val download = machine.beginDownload()!!
        // Once the download has begun, the old check token is cancelled and its late result
        // changes nothing.
        machine.endCheck(first, false)
        assertEquals(Phase.DOWNLOADING, machine.phase())
        assertTrue(machine.isCancelled(first))
        assertFalse(machine.isCancelled(download))
        // A token that was never issued is ignored.
        machine.endDownload(download + 1, true)
        assertEquals(Phase.DOWNLOADING, machine.phase())
    }

    @Test
    fun cancelledDownloadGoesBackToAvailableAndTheNextStartsClean() {
        val machine = available()
        // Cancelling with no download running does no harm, and the next token starts uncancelled.
        machine.cancelDownload()
        val token = machine.beginDownload()!!
        assertFalse(machine.isCancelled(token))
        machine.cancelDownload()
        assertTrue(machine.isCancelled(token))
        // A cancelled download reporting success still returns to AVAILABLE, not READY.
        machine.endDownload(token, true)
        assertEquals(Phase.AVAILABLE, machine.phase())
        val next = machine.beginDownload()!!
        assertFalse(machine.isCancelled(next))
        machine.endDownload(next, true)
        assertEquals(Phase.READY, machine.phase())
    }
}
