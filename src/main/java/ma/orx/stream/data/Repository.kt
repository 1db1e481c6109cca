/*
 * Formats counts and durations for display and wraps OrxApi with the clean-up its callers need.
 * Image paths in list, search and detail responses become absolute URLs through ApiClient, and
 * null genre or episode lists become empty. Type strings route to the movie, series or anime
 * endpoint, with any other type taken as anime. Stream qualities come back ordered from highest to
 * lowest, and the auth calls fold HTTP errors, network failures and server replies into one
 * AuthResult.
 */
package ma.orx.stream.data

import retrofit2.HttpException
import java.util.Locale

fun formatCount(n: Int): String = when {
    // For example, 1_500_000 gives "1.5M" and 2_000 gives "2k" once ".0" is removed. The root
    // locale keeps the point and the digits whatever the device's locale.
    n >= 1_000_000 -> "%.1f".format(Locale.ROOT, n / 1_000_000.0).removeSuffix(".0") + "M"
    n >= 1_000 -> "%.1f".format(Locale.ROOT, n / 1_000.0).removeSuffix(".0") + "k"
    else -> "$n"
}

/**
 * Hours appear only when non-zero, and sub-second remainders are dropped. For example, 3_725_000
 * ms gives "1:02:05" and 65_000 ms gives "1:05".
 */
fun formatTime(ms: Long): String {
    if (ms < 0) return "0:00"
    val s = (ms / 1000).toInt()
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

object Repository {

    /**
     * This is a getter, so ApiClient.api is read on each call rather than captured once.
     */
    private val api get() = ApiClient.api

    /* Turn image paths into absolute URLs. */
    fun poster(item: MediaItem): String? = ApiClient.absoluteUrl(item.poster)
    fun poster(detail: DetailResponse): String? = ApiClient.absoluteUrl(detail.poster)
    fun backdrop(detail: DetailResponse): String? = ApiClient.absoluteUrl(detail.backdrop)

    private fun MediaItem.withPoster() = copy(poster = poster(this), genres = genres ?: emptyList())

     suspend fun home(): HomeResponse =
        api.home().let { res ->
            res.copy(
                rows = res.rows.map { row -> row.copy(items = row.items.map { it.withPoster() }) }
            )
        }

    suspend fun browse(type: String, page: Int, genre: String? = null, year: String? = null, lang: String? = null): BrowseResponse =
        api.browse(type, page, genre, year, lang).let { res ->
            res.copy(items = res.items.map { it.withPoster() })
        }

    suspend fun search(q: String): SearchResponse =
        api.search(q).let { res ->
            res.copy(
                movies = res.movies.map { it.withPoster() },
                series = res.series.map { it.withPoster() },
                anime = res.anime.map { it.withPoster() }
            )
        }

     /**
      * For "movie" the key must be numeric, because toInt() throws NumberFormatException before
      * any request is made.
      */
     suspend fun detail(type: String, key: String): DetailResponse =
        (when (type) {
            "movie" -> api.movieDetail(id = key.toInt())
            "series" -> api.seriesDetail(slug = key)
            else -> api.animeDetail(slug = key)
        }).let { res ->
            res.copy(
                poster = poster(res),
                backdrop = backdrop(res),
                genres = res.genres ?: emptyList(),
                episodes = res.episodes ?: emptyList()
            )
        }

    suspend fun genres(type: String): GenresResponse = api.genres(type)

    /**
     * Any failure yields an empty list, so callers can't tell an error from having no messages.
     */
    suspend fun messages(): List<AppMessage> =
        try {
            api.messages().messages
        } catch (e: Exception) {
            emptyList()
        }

    /**
     * Resolves a stream. A blank version is sent as null.
     */
    suspend fun resolve(type: String, key: String, ep: Int, version: String? = null): ResolveResponse {
        val v = version?.takeIf { it.isNotBlank() }
        return (when (type) {
            "movie" -> api.resolveMovie(id = key.toInt(), v = v)
            "series" -> api.resolveSeries(slug = key, ep = ep, v = v)
            else -> api.resolveAnime(slug = key, ep = ep, v = v)
        }).let { it.copy(qualities = sortQualitiesDesc(it.qualities)) }
    }

    private fun qualityNumber(q: String): Int =
        q.filter { it.isDigit() }.toIntOrNull() ?: 0

    /**
     * The highest number comes first, ties are ordered by key ascending, and associate keeps that
     * order. For example, keys "720p", "auto" and "1080p" become 1080p, 720p, auto, since a key
     * with no digits counts as 0.
     */
    fun sortQualitiesDesc(qualities: Map<String, String>): Map<String, String> =
        qualities.entries
            .sortedWith(compareByDescending<Map.Entry<String, String>> { qualityNumber(it.key) }.thenBy { it.key })
            .associate { it.key to it.value }

    /**
     * Ok carries the user data, Err a backend error code, and Network any failure other than an
     * HTTP error status.
     */
    sealed interface AuthResult {
        data class Ok(val username: String, val token: String? = null, val email: String? = null,
                      val isAdmin: Boolean = false, val emailSent: Boolean? = null) : AuthResult
        data class Err(val code: String) : AuthResult
        data object Network : AuthResult
    }

    /** Pull the backend `error` code out of an HTTP error body. */
    private fun parseAuthError(e: HttpException): String = try {
        // Takes the first "error" string field found in the raw error body. No match, or a failure
        // while reading the body, gives "unknown".
        val body = e.response()?.errorBody()?.string().orEmpty()
        Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.getOrNull(1) ?: "unknown"
    } catch (_: Exception) { "unknown" }

    /**
     * Success needs both ok and a token, and the returned username falls back to the login that
     * was typed in.
     */
    suspend fun authLogin(login: String, password: String): AuthResult = try {
        val res = api.authLogin(AuthLoginRequest(login, password))
        if (res.ok && res.token != null) {
            AuthResult.Ok(res.username ?: login, res.token, res.email, res.is_admin)
        } else {
            AuthResult.Err(res.error ?: "unknown")
        }
    } catch (e: HttpException) {
        AuthResult.Err(parseAuthError(e))
    } catch (_: Exception) {
        AuthResult.Network
    }

    /**
     * Registration returns no token, so the Ok result carries none and only reports whether a mail
     * was sent.
     */
    suspend fun authRegister(username: String, email: String, password: String): AuthResult = try {
        val res = api.authRegister(AuthRegisterRequest(username, email, password))
        if (res.ok) {
            AuthResult.Ok(username, null, email, emailSent = res.email_sent)
        } else {
            AuthResult.Err(res.error ?: "unknown")
        }
    } catch (e: HttpException) {
        AuthResult.Err(parseAuthError(e))
    } catch (_: Exception) {
        AuthResult.Network
    }

    /**
     * Unlike the other calls, a failed reply without an error code reads as "unauthorized".
     */
    suspend fun authMe(token: String): AuthResult = try {
        val res = api.authMe("Bearer $token")
        if (res.ok && res.username != null) {
            AuthResult.Ok(res.username, token, res.email, res.is_admin)
        } else {
            AuthResult.Err(res.error ?: "unauthorized")
        }
    } catch (e: HttpException) {
        AuthResult.Err(parseAuthError(e))
    } catch (_: Exception) {
        AuthResult.Network
    }

    /**
     * Errors of every kind are swallowed, so logout never fails for the caller.
     */
    suspend fun authLogout(token: String) {
        try { api.authLogout(AuthTokenRequest(token)) } catch (_: Exception) {}
    }

    suspend fun authResend(login: String): AuthResult = try {
        val res = api.authResend(AuthResendRequest(login))
        if (res.ok) AuthResult.Ok(login, emailSent = res.email_sent) else AuthResult.Err(res.error ?: "unknown")
    } catch (e: HttpException) {
        AuthResult.Err(parseAuthError(e))
    } catch (_: Exception) {
        AuthResult.Network
    }
}
