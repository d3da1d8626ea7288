/*
 * The user's id, name, locale and epl2Allowed flag, defaulting to empty or false.
 */
package odilo.reader.domain.login

data class UserInfo(
    val userId: String = "",
    val name: String = "",
    val locale: String = "",
    val epl2Allowed: Boolean = false
)
