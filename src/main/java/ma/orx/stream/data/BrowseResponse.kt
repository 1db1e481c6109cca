/*
 * Holds one page of listed media items together with paging counts.
 */
package ma.orx.stream.data

data class BrowseResponse(
    val type: String,
    val page: Int = 1,
    val per_page: Int = 30,
    val total: Int = 0,
    val pages: Int = 0,
    val items: List<MediaItem> = emptyList()
)
