/*
 * A mutable token record stored as JSON, with fields starting empty or zero.
 */
package remote

class TokenData {
    var tokenType = ""
    var accessToken = ""
    var expiresIn = 0L
    var refreshToken = ""
}
