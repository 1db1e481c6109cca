/*
 * Wraps one non-null session token for calls that take a token.
 */
package ma.orx.stream.data

data class AuthTokenRequest(
    val token: String,
)
