/*
 * Wraps a list of AppMessage values that defaults to an empty list.
 */
package ma.orx.stream.data

data class MessagesResponse(
    val messages: List<AppMessage> = emptyList(),
)
