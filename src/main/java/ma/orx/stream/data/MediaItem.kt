/*
 * Describes one media entry: only type is required, title defaults to empty and views to zero,
 * while every other field defaults to null.
 */
package ma.orx.stream.data

data class MediaItem(
    val type: String,
    val id: Int? = null,
    val slug: String? = null,
    val title: String = "",
    val poster: String? = null,
    val year: String? = null,
    val rating: Float? = null,
    val views: Int = 0,
    val season: Int? = null,
    val episodes: Int? = null,
    val overview: String? = null,
    val backdrop: String? = null,
    val genres: List<String>? = null,
    val watch_url: String? = null,
    val dubbed: Int? = null,
)
