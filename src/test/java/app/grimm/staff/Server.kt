package app.grimm.staff

import java.io.File

/** The tests' side of the update server stand-in: releases made with its release tool. */
object Server {
    val www = File("stubs/update-server/out/www")
    val manifest = File(www, "updates/android/stable.json")

    fun apk(code: Int, name: String) = File(www, "releases/android/$code/app-$name.apk")

    /** Publishes a release signed with the release key, or with the keystore [key] (under out/). */
    fun release(code: Int, name: String, key: String? = null) {
        val command = listOf("bash", "stubs/update-server/release.sh", "$code", name, "22", "Release $name") +
            listOfNotNull(key?.let { "out/$it" })
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /** Publishes release 2.0 and starts the app, which then checks for it: where the update jobs begin. */
    fun startWithUpdate(): MainActivity {
        release(2, "2.0")
        return Device.start().also { Device.awaitEngine(); Device.call(it, "checkForUpdate") }
    }
}
