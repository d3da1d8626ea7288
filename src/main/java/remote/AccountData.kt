/*
 * An account record with the same fields as AccountResponse, so the same stored JSON parses as
 * either.
 */
package remote

data class AccountData(val accountId: String, val token: String)
