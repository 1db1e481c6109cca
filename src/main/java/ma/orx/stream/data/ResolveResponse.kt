/*
 * Holds a resolve reply: the title's id or slug, the episode, qualities by label, the version and
 * a notice.
 */
package ma.orx.stream.data

data class ResolveResponse(
    val type: String,
    val id: Int? = null,
    val slug: String? = null,
    val ep: Int? = null,
    val qualities: Map<String, String> = emptyMap(),
    val version: String? = null,
    val notice: String? = null,
)
