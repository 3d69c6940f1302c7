/*
 * Parses update-manifest JSON with a strict streaming reader. It accepts the manifest only if it
 * holds exactly the nine known fields, each once and with the expected JSON type, and every value
 * passes its range or format check. It returns null when the version is not newer than the
 * installed one, and any broken rule is rethrown as IllegalArgumentException wrapping the cause.
 */
package app.grimm.staff.update

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

object ManifestPolicy {
    private val fields = setOf(
        "schemaVersion", "applicationId", "versionCode", "versionName",
        "minSdk", "apkUrl", "apkSizeBytes", "apkSha256", "releaseNotes"
    )
    private const val MAX_MANIFEST = 64 * 1024
    private const val MAX_APK = 250L * 1024 * 1024

    fun parse(json: String, installed: Int, sdk: Int): UpdateManifest? {
        return try {
            // The limit is counted in UTF-8 bytes, not characters.
            require(json.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST)
            val reader = JsonReader(json.reader()).apply { strictness = Strictness.STRICT }
            val seen = linkedMapOf<String, String>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                require(name in fields && name !in seen)
                val numeric = name in setOf(
                    "schemaVersion", "versionCode", "minSdk", "apkSizeBytes")
                require(reader.peek() == if (numeric) JsonToken.NUMBER else JsonToken.STRING)
                // nextString returns a number in string form, so the digit regex below can reject
                // signs, fractions and exponents.
                seen[name] = reader.nextString()
            }
            reader.endObject()
            // Comparing the key set makes every field mandatory, and nothing may follow the
            // closing brace.
            require(reader.peek() == JsonToken.END_DOCUMENT && seen.keys == fields)

            fun number(name: String, min: Long, max: Long): Long {
                val raw = seen.getValue(name)
                require(raw.matches(Regex("0|[1-9][0-9]*")))
                return raw.toLong().also { require(it in min..max) }
            }

            require(number("schemaVersion", 1, 1) == 1L)
            require(seen.getValue("applicationId") == "app.grimm.staff")
            // A value such as 2147483648 is above Int.MAX_VALUE and is rejected.
            val code = number("versionCode", 1, Int.MAX_VALUE.toLong()).toInt()
            val minSdk = number("minSdk", 1, Int.MAX_VALUE.toLong()).toInt()
            require(minSdk <= sdk)
            val name = seen.getValue("versionName")
            val url = seen.getValue("apkUrl")
            require(ReleaseUrlPolicy.allowed(url, code.toLong(), name))
            val size = number("apkSizeBytes", 1, MAX_APK)
            val sha = seen.getValue("apkSha256")
            require(sha.matches(Regex("[0-9a-f]{64}")))
            val notes = seen.getValue("releaseNotes")
            // canEncode fails on text that cannot be encoded, such as unpaired surrogates.
            require(Charsets.UTF_8.newEncoder().canEncode(notes))
            val bytes = notes.toByteArray(Charsets.UTF_8)
            // Allows at most 4096 UTF-8 bytes and no control characters except newline, carriage
            // return and tab.
            require(bytes.size <= 4096 && notes.all {
                it >= ' ' || it == '\n' || it == '\r' || it == '\t'
            })
            // For example, versionCode 7 with installed 7 gives null, not an error.
            if (code <= installed) null
            else UpdateManifest(code, name, minSdk, url, size, sha, notes)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid update manifest", e)
        }
    }
}
