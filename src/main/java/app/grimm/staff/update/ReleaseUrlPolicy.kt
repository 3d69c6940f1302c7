/*
 * Rejects nulls, codes outside 1..Int.MAX_VALUE, and names that contain ".." or are not 1 to 64
 * letters, digits, dots, underscores or hyphens led by a letter or digit.
 */
package app.grimm.staff.update

object ReleaseUrlPolicy {
    // Only the canonical release path for exactly this version code and name is accepted
    @JvmStatic
    fun allowed(url: String?, code: Long, name: String?) = url != null && name != null && code in 1..Int.MAX_VALUE.toLong() &&
        Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}").matches(name) && !name.contains("..") && url == "https://updates.example/releases/android/$code/app-$name.apk"
}
