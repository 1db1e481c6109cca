package ma.orx.stream.data

/** A "continue watching" entry. */
data class CwEntry(
    val key: String,
    val type: String,
    val title: String,
    val poster: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)
