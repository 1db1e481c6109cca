/*
 * Carries the login value for the resend call; it is non-null.
 */
package ma.orx.stream.data

data class AuthResendRequest(
    val login: String,
)
