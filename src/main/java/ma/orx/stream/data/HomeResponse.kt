/*
 * Wraps a list of HomeRow values that defaults to an empty list.
 */
package ma.orx.stream.data

data class HomeResponse(
    val rows: List<HomeRow> = emptyList(),
)
