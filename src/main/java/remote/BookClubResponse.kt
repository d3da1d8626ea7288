/*
 * Stored book club state: whether it is enabled, and its address.
 */
package remote

data class BookClubResponse(val enabled: Boolean, val url: String)
