/*
 * A token record with type, access value, lifetime, refresh value and scope.
 */
package odilo.reader.domain.login

data class RefreshToken(
    val tokenType: String,
    val accessToken: String,
    val expiresIn: Long,
    val refreshToken: String,
    val scope: String
)
