/*
 * Converts configuration, book club settings and the user's patron record between their stored and
 * domain forms. Each conversion copies fields one to one. toConfigData leaves userSession null, so
 * going through AppConfiguration drops the session.
 */
package mapper

import config.ConfigData
import odilo.reader.domain.login.UserInfo
import remote.BookClubResponse
import remote.PatronList
import settings.AppConfiguration
import settings.BookClubConfiguration

object AccountMapper {

    fun toConfigData(configuration: AppConfiguration) = with(configuration) {
        // The arguments are positional, so reordering the parameters of either class would
        // silently swap values of the same type, such as the four Booleans.
        ConfigData(
            editProfileEnabled, virtualCardEnabled, invitationsEnabled, deleteAccountEnabled,
            deleteAccountUrl, opacMode, libraryInfo, clients
        )
    }

    fun toAppConfiguration(configData: ConfigData) = with(configData) {
        AppConfiguration(
            editProfileEnabled, virtualCardEnabled, invitationsEnabled, deleteAccountEnabled,
            deleteAccountUrl, opacMode, libraryInfo, clients
        )
    }

    fun toBookClubResponse(configuration: BookClubConfiguration) =
        BookClubResponse(configuration.enabled, configuration.url)

    fun toBookClubConfiguration(response: BookClubResponse) = BookClubConfiguration(response.enabled, response.url)

    /**
     * allowsEpl2 and epl2Allowed carry the same flag under different names.
     */
    fun toUserInfo(patrons: PatronList) = UserInfo(patrons.userId, patrons.name, patrons.locale, patrons.allowsEpl2)

    fun toPatronList(userInfo: UserInfo) =
        PatronList(userInfo.userId, userInfo.name, userInfo.locale, userInfo.epl2Allowed)
}
