/*
 * Data for a registration call; all three fields are required, non-null.
 */
package ma.orx.stream.data

data class AuthRegisterRequest(
    val username: String,
    val email: String,
    val password: String,
)
