/*
 * Converts stored token and account records to domain types. toRefreshToken sets scope to an empty
 * string because TokenData has no scope field.
 */
package tokens

import odilo.reader.domain.login.RefreshToken
import remote.AccountData
import remote.TokenData
import session.AccountResponse

object TokenMapper {

    fun toRefreshToken(token: TokenData) =
        RefreshToken(token.tokenType, token.accessToken, token.expiresIn, token.refreshToken, "")

    fun toAccountResponse(accountData: AccountData) = AccountResponse(accountData.accountId, accountData.token)
}
