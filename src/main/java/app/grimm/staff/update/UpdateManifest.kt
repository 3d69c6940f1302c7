package app.grimm.staff.update

/** The update-channel manifest: what version ships, its build floor, and where to fetch it. */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val apkSizeBytes: Long,
    val apkSha256: String,
    val releaseNotes: String,
)
