package ma.orx.stream.data

/**
 * Every auth call answers in this shape; fields the call does not send stay at their defaults.
 */
data class AuthResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val username: String? = null,
    val email: String? = null,
    val is_admin: Boolean = false,
    val error: String? = null,
    val email_sent: Boolean? = null,
)
