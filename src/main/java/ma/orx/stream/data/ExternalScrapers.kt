package ma.orx.stream.data

/**
 * Stream sources for the id/season form of the player. They come from the app's own resolve API:
 * "movie" resolves the movie id, "tv" resolves the series slug at the given episode. The API has
 * no seasons, so the season is not sent.
 */
object ExternalScrapers {
    suspend fun fetchSources(kind: String, id: String, season: String? = null, episode: String? = null): Map<String, String> =
        // A missing or non-numeric episode falls back to the first one.
        Repository.resolve(if (kind == "movie") "movie" else "series", id, episode?.toIntOrNull() ?: 1).qualities
}
