package ma.orx.stream.data

/**
 * A message from the backend: type is "maintenance", "update" or "info"; link is what an update
 * opens.
 */
data class AppMessage(
    val id: String = "",
    val type: String = "",
    val min_version: Int = 0,
    val force: Boolean = false,
    val title: String? = null,
    val text: String? = null,
    val link: String? = null,
)
