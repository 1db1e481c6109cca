package ma.orx.stream.ui

/**
 * Auth state machine: checking, logged in or logged out.
 */
sealed interface AuthState {
    /**
     * Data objects give one instance per state, with a readable toString.
     */
    data object Checking : AuthState
    data object LoggedIn : AuthState
    data object LoggedOut : AuthState
}
