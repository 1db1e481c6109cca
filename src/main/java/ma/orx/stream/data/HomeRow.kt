/*
 * Groups media items under a required key and title, with items defaulting to empty.
 */
package ma.orx.stream.data

data class HomeRow(
    val key: String,
    val title: String,
    val items: List<MediaItem> = emptyList(),
)
