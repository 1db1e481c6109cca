/*
 * Holds the full details of one media item, identified by numeric id or by slug, including episode
 * numbers split into dubbed and subtitled sets plus alternative versions.
 */
package ma.orx.stream.data

/**
 * Any field left out takes its listed default: zero counts, false flags and null text or lists.
 */
data class DetailResponse(
    val type: String,
    val id: Int? = null,
    val slug: String? = null,
    val title: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val overview: String? = null,
    val year: String? = null,
    val rating: Float? = null,
    val season: Int? = null,
    val genres: List<String>? = null,
    val views: Int = 0,
    val episodes: List<Int>? = null,
    val episode_count: Int = 0,
    val watch_url: String? = null,
    val episodes_dubbed: List<Int>? = null,
    val episodes_sub: List<Int>? = null,
    val has_dubbed: Boolean = false,
    val has_sub: Boolean = false,
    val versions: List<DetailVersion>? = null
)
