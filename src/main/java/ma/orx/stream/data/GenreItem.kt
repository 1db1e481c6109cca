/*
 * Holds one genre entry whose id, slug, name and count default to null.
 */
package ma.orx.stream.data

data class GenreItem(
    val id: Int? = null,
    val slug: String? = null,
    val name: String? = null,
    val count: Int? = null,
)
