/*
 * Declares the account store the app reads and writes: credentials, tokens, session timing,
 * locale, display and reading settings, stored configuration, client libraries and the account
 * menu. Most values come in setter and getter pairs, and callers read back what they wrote
 * earlier. Several methods clear groups of values at once, and AccountPreferencesTest shows that
 * which one runs decides what a later read still finds.
 */
package datasource

import catalog.Catalog
import config.ConfigData
import menu.AccountItem
import menu.UserSnapshot
import odilo.reader.domain.ClientLibrary
import odilo.reader.domain.login.RefreshToken
import odilo.reader.domain.login.UserInfo
import remote.FooterData
import session.AccountResponse
import settings.AppConfiguration
import settings.BookClubConfiguration
import settings.Intro

/**
 * The account store that the rest of the app reads and writes.
 */
interface AccountSource {
    fun getLocaleCode(): String
    fun setLastAccessTime(value: Long)
    fun setUserId(userId: String)
    fun getUserId(): String
    fun clearUserId()
    fun getUserName(): String
    fun setLocale(locale: String)
    fun setReadingFontScale(scale: Float)
    fun getReadingFontScale(): Float
    /**
     * The stored ConfigData, including userSession; getAppConfiguration gives the AppConfiguration
     * form, and AccountMapper converts between the two.
     */
    fun getConfiguration(): ConfigData?
    fun setUserName(userName: String)
    fun setPassword(pass: String)
    fun setRemember(remember: Boolean)
    fun getDeviceToken(): String
    fun setIdToken(idToken: String)
    fun setSessionId(sessionId: String)
    fun setAuthToken(token: String)
    /**
     * The tests expect isSessionExpired to be false after this call and true again after
     * resetSessionTimer.
     */
    fun extendSession()
    fun resetSessionTimer()
    fun setUserToken(token: String)
    fun setSelectedLibrary(resources: String)
    fun setLastSyncDate(date: Long)
    fun setLoginSkillId(skillId: String)
    fun setCatalogEnabled(enabled: Boolean)
    fun setRememberSession(isRemember: Boolean)
    fun getSkillIdValue(): String
    fun setVersionCode(code: Int)
    fun setTermsAccepted(accepted: Boolean)
    fun setVendor(externalId: String)
    fun setActivationId(id: String)
    fun setProfilePictureUrl(url: String)
    fun setAutoPlay(autoPlay: Boolean)
    fun setDownloadEnabled(enabled: Boolean)
    fun setEventsLastSeenDate(date: Long)
    fun setSyncSwitch(enabled: Boolean)
    fun setAnalyticsEnabled(enabled: Boolean)
    fun getLastSyncTime(): Long
    fun getDeviceId(): String
    fun getSavedTheme(): Int
    fun isDarkMode(): Boolean
    fun setPartnerLibraryId(partnerLibraryId: String)
    fun setDarkMode(enabled: Boolean)
    fun getAccessToken(): String
    fun setAppConfiguration(configuration: AppConfiguration)
    fun setNotificationEnabled(enabled: Boolean)
    fun isDownloadsPaused(): Boolean
    /**
     * The tests expect a null to leave the pending version already stored unchanged.
     */
    fun setPendingUpdateVersion(version: Int?)
    fun setPlayerNotificationEnabled(enabled: Boolean)
    fun setPendingPlayerAlert(show: Int)
    fun setAccessibility(mode: Boolean)
    /**
     * Null when no colour has been stored, so 0 remains a real colour.
     */
    fun getEpubColor(): Int?
    fun isPlayerNotificationEnabled(): Boolean
    fun getLastUpdate(): Long
    /**
     * True when the app's last update time is no later than the millisecond time that the text
     * holds.
     */
    fun noUpdateSinceNotification(lastNotificationUpdateApp: String): Boolean
    fun getUserLocale(): String
    fun isRemember(): Boolean
    fun setCurrentFilterList(searchFilter: List<Any>)
    /**
     * An empty list when nothing is stored.
     */
    fun getCatalogResponses(): List<Catalog>
    fun getAccountResponse(): AccountResponse?
    fun getAccountToken(accountId: String): String
    fun getAuthTokenType(): String?
    fun getBaseUrlSaved(): String
    fun setBookClubConfiguration(bookClubConfiguration: BookClubConfiguration)
    fun getBookClubConfiguration(): BookClubConfiguration?
    fun setFCMTokenPending(show: Boolean)
    /**
     * A null drops the token, and hasRefreshToken turns false.
     */
    fun saveRefreshToken(token: RefreshToken?)
    fun setSavedTheme(index: Int)
    fun setFindAwaySessionId(accountId: String, findAwaySessionId: String)
    fun getRegionCode(): String
    fun isCacheEnabled(): Boolean
    /**
     * Never null: with no token stored, it returns one with empty strings and zero expiry.
     */
    fun getRefreshToken(): RefreshToken
    fun getRefreshTokenValue(): String?
    fun getUserInfo(): UserInfo?
    fun isRegistrationComplete(): Boolean
    fun setUserInfo(userInfo: UserInfo)
    fun getPendingPlayerAlert(): Int
    /**
     * The tests expect no effect until user info has been stored.
     */
    fun setEpl2PatronsAllowed(allowed: Boolean)
    fun setFooter(footerResponse: FooterData)
    fun getRegisterEndpoint(): String
    /**
     * A lowercase hex digest built from the name, the date and a salt stored under hashSalt.
     */
    fun createPasswordSumRegister(userName: String, dateLogin: String): String
    fun getOldVersionCode(): Int
    fun isSessionRemembered(): Boolean
    fun isTestMode(): Boolean
    fun getLoginToken(): String
    fun setIntro(intro: Intro)
    fun setAccountResponse(accountResponse: AccountResponse?)
    fun getLastNotificationUpdateApp(): String
    fun hasRefreshToken(): Boolean
    fun getSessionId(): String
    fun isLoggedIn(): Boolean
    fun isSessionExpired(): Boolean
    /**
     * In the tests, the first flag adds the USER_GROUPS row and the second removes INVITATIONS.
     */
    fun getCurrentAccountItems(isEgretoState: Boolean, isVlBranchesState: Boolean): List<AccountItem>
    fun isOnBoardingDone(): Boolean
    fun isProfileCompleted(): Boolean
    /**
     * The tests expect this to keep userName but drop the user id, password, tokens, session id
     * and login response.
     */
    fun clearLoginData()
    fun setOffline(isOffline: Boolean)
    /**
     * The tests expect the user id and password to go, the name and refresh token to stay, the
     * intro to be removed and userSession to be set to null.
     */
    fun clearSessionData()
    fun getLoginResponse(): UserInfo?
    fun setProfileUrl(url: String)
    fun setBottomLayout(state: Int)
    fun saveLoginResponse(userInfo: UserInfo)
    fun setBranchLink(data: String)
    fun getBranchLink(): String
    fun getVersionName(): String
    fun getFirebaseToken(): String
    fun getClientLibraries(): List<ClientLibrary>
    fun getAppConfiguration(): AppConfiguration?
    fun saveClientLibraries(libraries: List<ClientLibrary>)
    /**
     * Follows the stored user id, so clearUserId alone turns it false.
     */
    fun hasCredentials(): Boolean
    fun getLibraryInformationUrl(): String
    fun isClientLibraryDirty(): Boolean
    fun getActivationId(): String
    fun checkSirLogin()
    fun saveResources(resources: String)
    fun setLastLogin(time: Long)
    fun addResource(resource: String)
    fun isAccessibilityEnabled(): Boolean
    fun getPassword(): String
    fun getSsoType(): String
    fun clearPreferences()
    fun getIntro(): Intro?
    fun getProfileUrl(): String
    fun getFooterText(): String?
    fun setWelcomeShown(shown: Boolean)
    fun setClientLibrary(clientLibrary: ClientLibrary)
    fun getVersionCode(): Int
    fun hasSso(): Boolean
    fun setPendingSettingsLanguage(value: String)
    fun getEventsLastSeenDate(): Long
    fun getEventsIdsLastSeen(): List<String>
    fun isFirstRun(): Boolean
    fun deleteProfilePicture()
    fun getUserSnapshot(): UserSnapshot
    /**
     * The tests expect a null to be ignored rather than erase the stored data.
     */
    fun setConfiguration(configData: ConfigData?)
    fun hasSpecialToken(): Boolean
    fun setEventsIdsLastSeen(events: List<String>)
    fun getClientLibrary(): ClientLibrary
    fun getBookUrl(title: String, id: String): String
    fun isAutoDownloadEnabled(): Boolean
    fun setSearchEnabled(enabled: Boolean)
}
