package app.grimm.staff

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
 * screen that the app started meanwhile. `allow-install` grants the install-unknown-apps permission
 * as the user would in Settings.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Device.start()
        // A user's first tap comes after the updater has started.
        Device.awaitEngine()
        System.`in`.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line == "allow-install" -> {
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    println("install-unknown-apps: allowed")
                }
                else -> println(Device.post(activity, line))
            }
            while (true) {
                val screen = shadowOf(activity).nextStartedActivity ?: break
                println("screen: ${screen.action} ${screen.dataString ?: ""}".trim())
            }
        }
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
