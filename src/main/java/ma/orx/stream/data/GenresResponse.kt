/*
 * Pairs a required type with optional genre and year lists that default to null.
 */
package ma.orx.stream.data

data class GenresResponse(
    val type: String,
    val genres: List<GenreItem>? = null,
    val years: List<String>? = null,
)
