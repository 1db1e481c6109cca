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
) {
    /**
     * The item to open again, read back from the key: "movie:<id>" or "<type>:<slug>:<episode>",
     * or the id/season player's "<id>" or "<id>_<season>_<episode>".
     */
    val item: MediaItem
        get() {
            val part = key.split(":").getOrNull(1) ?: key.substringBeforeLast("_").substringBeforeLast("_")
            return if (type == "movie") MediaItem(type, id = part.toIntOrNull(), title = title, poster = poster)
            else MediaItem(type, slug = part, title = title, poster = poster)
        }
}
