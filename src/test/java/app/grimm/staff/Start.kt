package app.grimm.staff

import android.content.Intent
import android.content.pm.PackageInstaller
import app.grimm.staff.update.InstallJournal
import app.grimm.staff.update.UpdaterRuntime
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The app's start (start.sh; not a test): Android's part under Robolectric. Launches MainActivity,
 * then reads the page's calls from standard input, one a line (`methodName` or
 * `methodName {json options}`), and prints each answer as Capacitor returns it to the page and any
 * screen that the app started meanwhile. A call ending in `&` is not waited for, as a page goes on
 * while a promise is pending: its answer is printed once it has come. `allow-install` grants the
 * install-unknown-apps permission as the user would in Settings. The system installer asks for the
 * user's consent to each committed session; `confirm-install` and `decline-install` are the user's
 * answers on that screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Device.start()
        // A user's first tap comes after the updater has started.
        Device.awaitEngine()
        var asked: Int? = null
        fun live() = activity.packageManager.packageInstaller.mySessions.map { it.sessionId }
        val running = mutableListOf<String>()
        System.`in`.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line == "allow-install" -> {
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    println("install-unknown-apps: allowed")
                }
                line == "confirm-install" || line == "decline-install" -> {
                    val session = InstallJournal.currentId(activity)?.takeIf { it == asked && it in live() }
                    if (session == null) println("installer: nothing to answer")
                    else if (line == "decline-install") {
                        Installer.answer(session, PackageInstaller.STATUS_FAILURE_ABORTED)
                        println("installer: session $session failed")
                    } else {
                        val update = UpdaterRuntime.engine!!.snapshot().candidate!!
                        Installer.installed(update.versionCode, update.versionName)
                        Installer.answer(session, PackageInstaller.STATUS_SUCCESS)
                        println("installer: session $session installed ${update.versionName}")
                    }
                }
                line.endsWith("&") -> {
                    running += Device.send(activity, line.removeSuffix("&").trim())
                    // A person's next tap comes a moment after the call that it follows.
                    Thread.sleep(500)
                }
                else -> println(Device.post(activity, line))
            }
            running.removeAll { id -> Device.arrived(id)?.also(::println) != null }
            val committed = InstallJournal.currentId(activity)
            if (committed != null && committed != asked && committed in live()) {
                asked = committed
                Installer.answer(committed, PackageInstaller.STATUS_PENDING_USER_ACTION,
                    Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, committed))
            }
            while (true) {
                val screen = shadowOf(activity).nextStartedActivity ?: break
                println("screen: ${screen.action} ${screen.dataString ?: ""}".trim())
            }
        }
        running.forEach { println(Device.answer(activity, it)) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
