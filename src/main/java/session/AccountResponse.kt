/*
 * An account's id and token, stored under the AccountResponse key.
 */
package session

data class AccountResponse(val accountId: String, val token: String)
