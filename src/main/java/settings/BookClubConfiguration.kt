/*
 * Domain form of the book club setting: an enabled flag and an address.
 */
package settings

data class BookClubConfiguration(val enabled: Boolean, val url: String)
