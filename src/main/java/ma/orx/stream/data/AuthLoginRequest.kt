/*
 * Credentials for a login call: the login value and the password.
 */
package ma.orx.stream.data

data class AuthLoginRequest(
    val login: String,
    val password: String,
)
