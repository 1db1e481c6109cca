/*
 * Holds search results split into movies, series and anime, each empty by default.
 */
package ma.orx.stream.data

data class SearchResponse(
    val query: String = "",
    val movies: List<MediaItem> = emptyList(),
    val series: List<MediaItem> = emptyList(),
    val anime: List<MediaItem> = emptyList(),
)
