/*
 * Implements AccountSource by storing account, session, token, configuration and UI settings in
 * the injected PreferenceHandler. Most members pass straight through to a named handler getter or
 * setter, or to raw putString, putBoolean, putInt and putLong calls under fixed string keys, so a
 * read and its matching write must use the same key. Structured values are stored as JSON through
 * Gson (saveJSON, loadList, the login response and the client library list), or are converted by
 * AccountMapper, TokenMapper and CatalogMapper between domain types and stored data classes. The
 * account menu, the SSO type and the book URLs are rebuilt from the stored AppConfiguration and
 * ClientLibrary on each call, so they follow whatever was last saved.
 */
package app.account

import android.os.Environment
import android.text.format.DateUtils
import catalog.Catalog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import config.ConfigData
import converters.CatalogMapper
import datasource.AccountSource
import es.odilo.slsu.R
import mapper.AccountMapper
import menu.AccountItem
import menu.SectionStyle
import menu.SessionInfo
import menu.UserSnapshot
import odilo.reader.domain.ClientLibrary
import odilo.reader.domain.SSO
import odilo.reader.domain.login.RefreshToken
import odilo.reader.domain.login.UserInfo
import odilo.reader_kotlin.ui.user.views.UserAccountFragment
import prefs.HashUtils
import prefs.PreferenceHandler
import remote.CatalogResponse
import remote.FooterData
import remote.TokenData
import session.AccountResponse
import settings.AppConfiguration
import settings.BookClubConfiguration
import settings.Intro
import settings.LibraryKind
import storage.FileManager
import strings.TitleUtils
import theme.ThemeMode
import tokens.TokenMapper
import java.io.File
import java.lang.reflect.Type

/**
 * Has no state of its own beyond the handler. Every value lives in PreferenceHandler, so two
 * instances over the same handler read and write the same data.
 */
class AccountPreferences(private val preferences: PreferenceHandler) : AccountSource {

    override fun getLocaleCode(): String = preferences.getLocale()

    override fun setLastAccessTime(value: Long) {
        preferences.setLastAccessTime(value)
    }

    override fun setUserId(userId: String) {
        preferences.setUserId(userId)
    }

    override fun getUserId(): String = preferences.getUserId()

    /**
     * Clears by writing an empty string rather than removing the key; hasCredentials treats an
     * empty id as absent.
     */
    override fun clearUserId() {
        preferences.setUserId("")
    }

    override fun getUserName(): String = preferences.getUserName()

    override fun setLocale(locale: String) {
        preferences.setLocale(locale)
    }

    override fun setReadingFontScale(scale: Float) =
        preferences.setReadingFontScale(scale)

    override fun getReadingFontScale(): Float =
        preferences.getReadingFontScale()

    override fun getConfiguration(): ConfigData? = preferences.getConfiguration()

    override fun setUserName(userName: String) {
        preferences.putString("userName", userName)
    }

    override fun setPassword(pass: String) {
        preferences.setPassword(pass)
    }

    override fun setRemember(remember: Boolean) {
        preferences.setRemember(remember)
    }

    override fun getDeviceToken(): String = preferences.getDeviceToken()

    override fun setIdToken(idToken: String) {
        preferences.putString("idToken", idToken)
    }

    /**
     * Stored under "sessionId", the same key getSessionId reads back with getString.
     */
    override fun setSessionId(sessionId: String) {
        preferences.putString("sessionId", sessionId)
    }

    override fun setAuthToken(token: String) {
        preferences.setAuthToken(token)
    }

    override fun extendSession() {
        // Expiry becomes one day from now.
        preferences.setSessionExpiration(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)
    }

    /**
     * Sets the expiry to 0L, the epoch, instead of extendSession's current time plus one day.
     */
    override fun resetSessionTimer() {
        preferences.setSessionExpiration(0L)
    }

    override fun setUserToken(token: String) {
        preferences.setUserToken(token)
    }

    override fun setSelectedLibrary(resources: String) {
        preferences.setLibraryResources(resources)
    }

    override fun setLastSyncDate(date: Long) {
        preferences.setLastSyncDate(date)
    }

    override fun setLoginSkillId(skillId: String) {
        preferences.setLoginSkillId(skillId)
    }

    override fun setCatalogEnabled(enabled: Boolean) {
        preferences.setCatalogEnabled(enabled)
    }

    override fun setRememberSession(isRemember: Boolean) {
        preferences.setRememberSession(isRemember)
    }

    override fun getSkillIdValue(): String = preferences.getSkillId()

    override fun setVersionCode(code: Int) {
        preferences.setVersionCode(code)
    }

    override fun setTermsAccepted(accepted: Boolean) {
        preferences.setTermsAccepted(accepted)
    }

    override fun setVendor(externalId: String) {
        preferences.putString("VendorNameActivatedUser_", externalId)
    }

    /**
     * Same key that getActivationId reads.
     */
    override fun setActivationId(id: String) {
        preferences.putString("rs_odilo_activation_id", id)
    }

    override fun setProfilePictureUrl(url: String) {
        preferences.setProfilePictureUrl(url)
    }

    override fun setAutoPlay(autoPlay: Boolean) {
        preferences.setAutoPlay(autoPlay)
    }

    override fun setDownloadEnabled(enabled: Boolean) {
        preferences.setDownloadEnabled(enabled)
    }

    /**
     * Paired with getEventsLastSeenDate, which reads the same "EVENTS_LAST_SEEN_DATE" key.
     */
    override fun setEventsLastSeenDate(date: Long) {
        preferences.putLong("EVENTS_LAST_SEEN_DATE", date)
    }

    override fun setSyncSwitch(enabled: Boolean) {
        preferences.setSyncSwitch(enabled)
    }

    override fun setAnalyticsEnabled(enabled: Boolean) {
        preferences.setAnalyticsEnabled(enabled)
    }

    override fun getLastSyncTime(): Long {
        return preferences.getLastSyncTime()
    }

    override fun getDeviceId(): String {
        return preferences.getDeviceId()
    }

    override fun getSavedTheme(): Int {
        return preferences.getSavedTheme()
    }

    override fun isDarkMode(): Boolean {
        return preferences.isDarkMode()
    }

    override fun setPartnerLibraryId(partnerLibraryId: String) {
        preferences.setPartnerLibraryId(partnerLibraryId)
    }

    override fun setDarkMode(enabled: Boolean) {
        preferences.setDarkMode(enabled)
    }

    override fun getAccessToken() = preferences.getAccessToken()

    /**
     * Converts the domain configuration to ConfigData before storing it; getAppConfiguration maps
     * it back, so both directions depend on AccountMapper staying consistent.
     */
    override fun setAppConfiguration(configuration: AppConfiguration) {
        val configData = AccountMapper.toConfigData(configuration)
        preferences.setConfiguration(configData)
    }

    override fun setNotificationEnabled(enabled: Boolean) {
        preferences.setNotificationEnabled(enabled)
    }

    override fun isDownloadsPaused(): Boolean = preferences.isDownloadsPaused()

    /**
     * A null version is ignored, which leaves any pending version stored earlier unchanged.
     */
    override fun setPendingUpdateVersion(version: Int?) {
        if (version != null) {
            preferences.setPendingUpdateVersion(version)
        }
    }

    /**
     * Shares the "IsPlayerRunning" key with isPlayerNotificationEnabled, which reads false when
     * nothing is stored.
     */
    override fun setPlayerNotificationEnabled(enabled: Boolean) {
        preferences.putBoolean("IsPlayerRunning", enabled)
    }

    /**
     * Shares the key with getPendingPlayerAlert.
     */
    override fun setPendingPlayerAlert(show: Int) {
        preferences.putInt("PENDING_MEDIAPLAYER_ALERT", show)
    }

    /**
     * Shares the key with isAccessibilityEnabled, which defaults to false.
     */
    override fun setAccessibility(mode: Boolean) {
        preferences.putBoolean("settings_accessibility", mode)
    }

    override fun getEpubColor(): Int? = preferences.getEpubColor()

    override fun isPlayerNotificationEnabled() = preferences.getBoolean("IsPlayerRunning", false)

    override fun getLastUpdate(): Long = preferences.getLastUpdate()

    override fun noUpdateSinceNotification(lastNotificationUpdateApp: String) =
        preferences.noUpdateSinceNotification(lastNotificationUpdateApp)

    override fun getUserLocale(): String = preferences.getUserLocale()

    override fun isRemember() = preferences.isRemember()

    /**
     * Serialised through saveJSON, so the element types are not recorded; reading the list back
     * needs a TypeToken that matches what was stored.
     */
    override fun setCurrentFilterList(searchFilter: List<Any>) {
        saveJSON("CurrentFilterList", searchFilter)
    }

    /**
     * Loads the JSON list under "CatalogResponse" with a List<CatalogResponse> TypeToken and maps
     * each entry through CatalogMapper, keeping the order. Only the first element's type is
     * checked before every element is cast. A null list, an empty list or one whose first element
     * is another type gives an empty ArrayList, never null.
     */
    override fun getCatalogResponses(): List<Catalog> {

        val catalogType = object : TypeToken<List<CatalogResponse>>() {}.type
        val catalogs = loadList("CatalogResponse", catalogType)

        return if (catalogs?.isNotEmpty() == true && catalogs[0] is CatalogResponse) {

            val catalogList = ArrayList<Catalog>(catalogs.size)
            for (catalog in catalogs) {
                catalogList.add(CatalogMapper.toCatalog(catalog as CatalogResponse))
            }

            catalogList
        } else {
            ArrayList()
        }
    }

    /**
     * Null when no account data is stored; otherwise TokenMapper builds the response from that
     * data.
     */
    override fun getAccountResponse(): AccountResponse? {
        val accountData = preferences.getAccountData()

        return if (accountData != null) {
            TokenMapper.toAccountResponse(accountData)
        } else {
            null
        }
    }

    override fun getAccountToken(accountId: String): String = preferences.getFindAwaySessionId(accountId)

    /**
     * Null when no token data is stored; hasRefreshToken tests the same tokenType field.
     */
    override fun getAuthTokenType(): String? = preferences.getTokenData()?.tokenType

    override fun getBaseUrlSaved(): String {
        return preferences.getBaseUrl()
    }

    override fun setBookClubConfiguration(bookClubConfiguration: BookClubConfiguration) {
        val bookClubData = AccountMapper.toBookClubResponse(bookClubConfiguration)
        preferences.setBookClubData(bookClubData)
    }

    /**
     * Null when no book club data is stored; otherwise AccountMapper reverses the conversion done
     * in setBookClubConfiguration.
     */
    override fun getBookClubConfiguration(): BookClubConfiguration? {
        val bookClubData = preferences.getBookClubData()

        return if (bookClubData != null) {
            AccountMapper.toBookClubConfiguration(bookClubData)
        } else {
            null
        }
    }

    override fun setFCMTokenPending(show: Boolean) {
        preferences.setFcmTokenPending(show)
    }

    /**
     * A null token or null fields still produce a stored TokenData with empty strings and 0L. A
     * later hasRefreshToken on that record sees an empty tokenType and returns false.
     */
    override fun saveRefreshToken(token: RefreshToken?) {
        val tokenData = TokenData()

        with(tokenData) {
            tokenType = token?.tokenType ?: ""
            accessToken = token?.accessToken ?: ""
            expiresIn = token?.expiresIn ?: 0L
            refreshToken = token?.refreshToken ?: ""
        }

        preferences.setTokenData(tokenData)
    }

    /**
     * The index goes straight into ThemeMode.values(), so it must be between 0 and the count minus
     * one; any other value throws ArrayIndexOutOfBoundsException.
     */
    override fun setSavedTheme(index: Int) {
        preferences.setThemeMode(ThemeMode.values()[index])
    }

    override fun setFindAwaySessionId(accountId: String, findAwaySessionId: String) {
        preferences.setFindAwaySessionId(accountId, findAwaySessionId)
    }

    override fun getRegionCode(): String = preferences.getRegionCode()

    override fun isCacheEnabled() = preferences.isCacheEnabled()

    /**
     * Never returns null. It starts from a RefreshToken of empty strings and 0L, and keeps that
     * value when no token data is stored or when TokenMapper returns null.
     */
    override fun getRefreshToken(): RefreshToken {
        var refreshToken = RefreshToken("", "", 0L, "", "")

        val token = preferences.getTokenData()

        if (token != null) {
            refreshToken = TokenMapper.toRefreshToken(token) ?: refreshToken
        }

        return refreshToken

    }

    override fun getRefreshTokenValue(): String? = preferences.getTokenData()?.refreshToken

    /**
     * Null when no patron list is stored; otherwise AccountMapper converts the list to a UserInfo.
     */
    override fun getUserInfo(): UserInfo? {
        val patronList = preferences.getPatrons()

        return if (patronList != null) {
            AccountMapper.toUserInfo(patronList)
        } else {
            null
        }
    }

    override fun isRegistrationComplete(): Boolean = preferences.isRegistrationComplete()

    override fun setUserInfo(userInfo: UserInfo) {
        preferences.setPatrons(AccountMapper.toPatronList(userInfo))
    }

    override fun getPendingPlayerAlert(): Int = preferences.getInt("PENDING_MEDIAPLAYER_ALERT")

    /**
     * Read, change and write back: it loads the stored patron list, sets the flag and saves the
     * list again. When no patrons are stored it does nothing, so a call before setUserInfo has no
     * effect.
     */
    override fun setEpl2PatronsAllowed(allowed: Boolean) {

        val patronList = preferences.getPatrons()

        if (patronList != null) {
            patronList.setEpl2Allowed(allowed)
            preferences.setPatrons(patronList)
        }

    }

    override fun setFooter(footerResponse: FooterData) {
        preferences.setFooter(footerResponse)
    }

    /**
     * Points to a "Pictures" folder inside the app's internal filesDir, not the shared external
     * pictures directory.
     */
    private fun getMyselfPicturesDirectory(): File {
        val baseDir = preferences.getContext().filesDir
        return File(baseDir, Environment.DIRECTORY_PICTURES)
    }

    override fun getRegisterEndpoint() = preferences.getRegisterEndpoint()

    /**
     * Joins the user name, the login date and the handler's salt with no separator, then hashes
     * the result with MD5 through HashUtils. For example, "u1" and "d1" give the input "u1d1"
     * followed by the salt. The same three inputs always give the same hash.
     */
    override fun createPasswordSumRegister(userName: String, dateLogin: String): String {
        return HashUtils.hash(
            userName + dateLogin + preferences.getHashSalt(),
            "MD5"
        )
    }

    override fun getOldVersionCode(): Int = preferences.getOldVersionCode()

    /**
     * Fixed file name; deleteProfilePicture removes this same file.
     */
    private fun buildMyselfPictureFile(): File {
        return File(getMyselfPicturesDirectory(), "my_self.jpeg")
    }

    override fun isSessionRemembered(): Boolean {
        return preferences.isSessionRemembered()
    }

    override fun isTestMode(): Boolean = preferences.isTestMode()

    override fun getLoginToken(): String = preferences.getLoginToken()

    override fun setIntro(intro: Intro) = preferences.setIntro(intro)

    /**
     * Passes null through unchanged, unlike setConfiguration, which ignores null.
     */
    override fun setAccountResponse(accountResponse: AccountResponse?) {
        preferences.setAccountResponse(accountResponse)
    }

    override fun getLastNotificationUpdateApp(): String = preferences.getString("update_app_last_notification")

    /**
     * True only when tokenType is non-empty. Missing token data and the empty type that
     * saveRefreshToken(null) writes both give false.
     */
    override fun hasRefreshToken(): Boolean {
        val tokenData = preferences.getTokenData()

        return !tokenData?.tokenType.isNullOrEmpty()
    }

    override fun getSessionId(): String = preferences.getString("sessionId")

    override fun isLoggedIn(): Boolean {
        return preferences.isLoggedIn()
    }

    override fun isSessionExpired(): Boolean {
        return preferences.isSessionExpired()
    }

    /**
     * Rebuilds the menu on each call and passes isEgretoState on as showGroups. When
     * isVlBranchesState is true, the INVITATIONS entry is removed after building, whatever the
     * configuration enables.
     */
    override fun getCurrentAccountItems(
        isEgretoState: Boolean,
        isVlBranchesState: Boolean,
    ): List<AccountItem> {
        return if (isVlBranchesState) {
            buildAccountItems(isEgretoState).filter { it.id != UserAccountFragment.AccountOption.INVITATIONS.id }
        } else {
            buildAccountItems(isEgretoState)
        }
    }

    /**
     * Builds the menu in a fixed order: edit profile, change password, virtual card, divider,
     * groups, invitations, divider, delete account, logout. The two dividers and logout are always
     * added, and the other entries depend on the flags. getAppConfiguration rereads and remaps the
     * stored configuration every time it is called here.
     */
    private fun buildAccountItems(showGroups: Boolean): List<AccountItem> {
        val items = ArrayList<AccountItem>()
        // With no stored configuration, editing counts as allowed, so both profile entries appear.
        // The other configuration flags are compared with true, so those entries stay hidden.
        val profileEditable = getAppConfiguration()?.editProfileEnabled ?: true

        if (profileEditable) {
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.EDIT_PROFILE.id,
                    R.string.USER_EDIT_DATA,
                    R.drawable.i_edit_24,
                    SectionStyle.Item
                )
            )
        }
        if (profileEditable) {
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.CHANGE_PASS.id,
                    R.string.USER_CHANGE_PASSWORD,
                    R.drawable.ic_password_edit_24,
                    SectionStyle.Item
                )
            )
        }
        if (getAppConfiguration()?.virtualCardEnabled == true) {
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.VIRTUAL_CARD.id,
                    R.string.USER_VIRTUAL_CARD,
                    R.drawable.i_user_card_24,
                    SectionStyle.Item
                )
            )
        }
        // Divider between sections
        items.add(AccountItem(5, 0, 2131231370, SectionStyle.Divider))
        // The divider ids share one id space with the options, because getCurrentAccountItems
        // filters entries by id alone.
        if (showGroups) {
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.USER_GROUPS.id,
                    R.string.GROUPS_SECTION_TITLE,
                    R.drawable.i_user_group_24,
                    SectionStyle.Item
                )
            )
        }
        // The library type string is compared with LibraryKind.SCHOOL.toString(); a null type or
        // any other value selects the generic guests title.
        if (getAppConfiguration()?.invitationsEnabled == true) {
            val libraryType = getAppConfiguration()?.libraryInfo?.type
            val titleRes = if (libraryType == LibraryKind.SCHOOL.toString()) {
                R.string.GUESTS_SECTION_TITLE_SCHOOL
            } else {
                R.string.GUESTS_SECTION_TITLE
            }
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.INVITATIONS.id,
                    titleRes,
                    R.drawable.ic_guest_24,
                    SectionStyle.Item
                )
            )
        }
        // Divider between sections
        items.add(AccountItem(7, 0, 2131231370, SectionStyle.Divider))
        if (isDeleteAccountAllowed()) {
            items.add(
                AccountItem(
                    UserAccountFragment.AccountOption.DELETE_ACCOUNT.id,
                    R.string.USER_DELETE_ACCOUNT,
                    R.drawable.i_user_remove_24,
                    SectionStyle.Item
                )
            )
        }
        // Added unconditionally and last, so the list is never empty and always ends with logout;
        // the branch filter removes only invitations.
        items.add(
            AccountItem(
                UserAccountFragment.AccountOption.LOGOUT.id,
                R.string.LOGOUT_BUTTON,
                R.drawable.ic_switch_on_off_24,
                SectionStyle.Item
            )
        )
        return items
    }

    private fun isDeleteAccountAllowed(): Boolean {
        if (getAppConfiguration()?.deleteAccountEnabled == true) {
            val deleteAccountUrl = getAppConfiguration()?.deleteAccountUrl
            // True only when the flag is on and the URL is present and not blank. A null or blank
            // URL keeps the entry hidden.
            if (deleteAccountUrl != null && deleteAccountUrl.isNotBlank()) {
                return true
            }
        }
        return false
    }

    override fun isOnBoardingDone(): Boolean = preferences.isOnBoardingDone()

    override fun isProfileCompleted(): Boolean = preferences.isProfileCompleted()

    override fun clearLoginData() {
        preferences.clearLoginData()
    }

    override fun setOffline(isOffline: Boolean) = preferences.setOffline(isOffline)

    /**
     * Blanks the user id, password and user token, removes only the userSession from the stored
     * configuration and clears the intro. Other keys remain, unlike clearPreferences. The
     * configuration is written back only when it actually held a session.
     */
    override fun clearSessionData() {

        preferences.setUserId("")
        preferences.setPassword("")
        preferences.setUserToken("")

        val configData = preferences.getConfiguration()

        if (configData != null && configData.userSession != null) {
            configData.userSession = null
            preferences.setConfiguration(configData)
        }

        preferences.setIntro(null)

    }

    /**
     * Parses the JSON that saveLoginResponse stored under "LoginResponse", and returns null when
     * that string is empty. Malformed JSON makes Gson throw.
     */
    override fun getLoginResponse(): UserInfo? {

        var userInfo: UserInfo? = null

        val gson = Gson()
        val loginResponseJson = preferences.getString("LoginResponse")

        if (!loginResponseJson.isEmpty()) {
            userInfo = gson.fromJson(loginResponseJson, UserInfo::class.java)
        }

        return userInfo
    }

    override fun setProfileUrl(url: String) {
        preferences.putString("Profile_url", url)
    }

    override fun setBottomLayout(state: Int) {
        preferences.setBottomLayout(state)
    }

    /**
     * Also stores the user's locale when it is non-empty, so a login can switch the app locale; an
     * empty locale keeps the current one.
     */
    override fun saveLoginResponse(userInfo: UserInfo) {

        if (!userInfo.locale.isEmpty()) {
            preferences.setLocale(userInfo.locale)
        }

        val loginResponseJson = Gson().toJson(userInfo)
        preferences.putString("LoginResponse", loginResponseJson)
    }

    /**
     * Shares the "pending_deeplinking" key with getBranchLink.
     */
    override fun setBranchLink(data: String) {
        preferences.putString("pending_deeplinking", data)
    }

    override fun getBranchLink(): String {
        return preferences.getString("pending_deeplinking")
    }

    override fun getVersionName(): String = preferences.getVersionName()

    override fun getFirebaseToken(): String = preferences.getString("FirebaseAppToken")

    /**
     * Parses the JSON array that saveClientLibraries wrote, and returns an empty list when nothing
     * is stored. When the forceLocalLibraryID boolean resource is true, each entry is copied with
     * libraryId replaced by the libraryId string resource, so every library gets the same id.
     */
    override fun getClientLibraries(): List<ClientLibrary> {

        val listClientLibraries = preferences.getString("ClientLibraryList")

        if (listClientLibraries.isNotEmpty()) {

            if (preferences.getContext().resources.getBoolean(R.bool.forceLocalLibraryID)) {

                val forcedLibraryID = preferences.getContext().resources.getString(R.string.libraryId)

                return Gson().fromJson(
                    listClientLibraries,
                    Array<ClientLibrary>::class.java
                ).asList().map { it.copy(libraryId = forcedLibraryID) }
            } else {

                return Gson().fromJson(
                    listClientLibraries,
                    Array<ClientLibrary>::class.java
                ).asList()
            }
        }

        return listOf()
    }

    /**
     * Null when no ConfigData is stored; otherwise AccountMapper converts it. The menu builder,
     * isDeleteAccountAllowed, getBookUrl and the SIR login setup all read configuration through
     * this method.
     */
    override fun getAppConfiguration(): AppConfiguration? {

        return if (preferences.getConfiguration() != null) {
            val configData = preferences.getConfiguration()
            AccountMapper.toAppConfiguration(configData!!)
        } else {
            null
        }
    }

    override fun saveClientLibraries(libraries: List<ClientLibrary>) {
        saveJSON("ClientLibraryList", libraries)
    }

    /**
     * Needs both a non-empty user id and a non-empty password; clearUserId and clearSessionData
     * make this false by writing empty strings.
     */
    override fun hasCredentials(): Boolean =
        preferences.getUserId().isNotEmpty() && preferences.getPassword().isNotEmpty()

    /**
     * The locale code fills %s. For example, base "B" and locale "es" give
     * "B/opac/?locale=es&client=app#1".
     */
    override fun getLibraryInformationUrl(): String {

        return String.format(
            getBaseUrlSaved() + "/opac/?locale=%s&client=app#1",
            getLocaleCode()
        )
    }

    override fun isClientLibraryDirty() = preferences.isClientLibraryDirty()

    override fun getActivationId(): String = preferences.getString("rs_odilo_activation_id")

    /**
     * Runs the SIR setup only when the customLoginSIR boolean resource is true.
     */
    override fun checkSirLogin() {
        if (preferences.getContext().resources.getBoolean(R.bool.customLoginSIR)) {
            applySirLoginConfiguration()
        }
    }

    // Reads the SSO id of an "EXTERNAL_URL" client, found between "=" and "callback"
    private fun applySirLoginConfiguration() {
        // Picks the last configured client whose clientId equals the stored login token and looks
        // only at its first URL. For example, "EXTERNAL_URL=XYZcallback" yields "XYZ". The stored
        // client library is then saved with an SSO of type "SIR", which getSsoType reports as
        // SAML2.
        val client = getAppConfiguration()?.clients?.lastOrNull { it.clientId == preferences.getLoginToken() }

        if (client != null && client.urls?.get(0)?.startsWith("EXTERNAL_URL") == true) {
            val url = client.urls?.get(0)!!
            val start = url.indexOf("=") + 1
            val ssoId = url.substring(start, url.indexOf("callback"))
            setClientLibrary(getClientLibrary().copy(sso = SSO("SIR", ssoId)))
        }
    }

    override fun saveResources(resources: String) {
        preferences.setResources(resources)
    }

    override fun setLastLogin(time: Long) {
        preferences.putLong("lastLogin", time)
    }

    /**
     * Copies the stored set into a mutable set, adds the resource and writes the set back; adding
     * a duplicate leaves the set unchanged.
     */
    override fun addResource(resource: String) {
        val resources = preferences.getResourceSet().toMutableSet()
        resources.add(resource)
        preferences.setResourceSet(resources)
    }

    override fun isAccessibilityEnabled(): Boolean = preferences.getBoolean("settings_accessibility", false)

    override fun getPassword(): String = preferences.getPassword()

    // SIR logins are handled as SAML2
    override fun getSsoType(): String {
        // "CAS" stays as it is and "OAUTH" becomes "OAUTH2". Any other non-null type is returned
        // unchanged, and a missing SSO or type defaults to "SAML2".
        return when (getClientLibrary().sso?.type) {
            "CAS" -> "CAS"
            "SIR" -> "SAML2"
            "OAUTH" -> "OAUTH2"
            else -> getClientLibrary().sso?.type ?: "SAML2"
        }
    }

    /**
     * Wipes everything the handler holds, which is broader than clearLoginData or
     * clearSessionData.
     */
    override fun clearPreferences() {
        preferences.clear()
    }

    override fun getIntro(): Intro? = preferences.getIntro()

    override fun getProfileUrl(): String = preferences.getString("Profile_url")

    override fun getFooterText(): String? = preferences.getFooter()?.text

    override fun setWelcomeShown(shown: Boolean) {
        preferences.setWelcomeShown(shown)
    }

    override fun setClientLibrary(clientLibrary: ClientLibrary) {
        preferences.setClientLibrary(clientLibrary)
    }

    override fun getVersionCode(): Int = preferences.getVersionCode()

    /**
     * True when the stored client library has a non-empty SSO type; applySirLoginConfiguration
     * makes it true by setting the type "SIR".
     */
    override fun hasSso(): Boolean = !getClientLibrary().sso?.type.isNullOrEmpty()

    /**
     * The key is written exactly as "pending_settings_lenguage", and any reader must use the same
     * spelling.
     */
    override fun setPendingSettingsLanguage(value: String) {
        preferences.putString("pending_settings_lenguage", value)
    }

    override fun getEventsLastSeenDate(): Long = preferences.getLong("EVENTS_LAST_SEEN_DATE")

    @Suppress("UNCHECKED_CAST")
    override fun getEventsIdsLastSeen(): List<String> {
        val eventsType = object : TypeToken<List<String>>() {}.type
        val events = loadList("EVENTS_IDS_LAST_SEEN", eventsType)

        return if (events?.isNotEmpty() == true && events[0] is String) {
            events as List<String>
        } else {
            emptyList()
        }
    }

    override fun isFirstRun(): Boolean = preferences.isFirstRun()

    /**
     * Removes the local picture file and then clears the stored picture URL, so the file and the
     * setting are reset together.
     */
    override fun deleteProfilePicture() {
        val file = buildMyselfPictureFile()
        FileManager.delete(file)
        preferences.setProfilePictureUrl("")
    }

    /**
     * Collects the stored user fields into one snapshot. SessionInfo receives the negation of the
     * hiddenLastAccess boolean resource along with the last access time.
     */
    override fun getUserSnapshot(): UserSnapshot {
        val userId = preferences.getUserId()
        val userName = preferences.getUserName()
        val registerEndpoint = preferences.getRegisterEndpoint()
        val lastAccess = preferences.getLastAccessTime()
        val hiddenLastAccess = preferences.getContext().resources.getBoolean(R.bool.hiddenLastAccess)
        return UserSnapshot(userId, userName, registerEndpoint, SessionInfo(lastAccess, !hiddenLastAccess))
    }

    /**
     * Null is ignored, which keeps the stored configuration, unlike setAccountResponse.
     */
    override fun setConfiguration(configData: ConfigData?) {
        if (configData != null) {
            preferences.setConfiguration(configData)
        }
    }

    /**
     * Needs both stored token data and a true specialToken boolean resource.
     */
    override fun hasSpecialToken(): Boolean =
        preferences.getTokenData() != null && preferences.getContext().resources.getBoolean(R.bool.specialToken)

    override fun setEventsIdsLastSeen(events: List<String>) {
        saveJSON("EVENTS_IDS_LAST_SEEN", events)
    }

    override fun getClientLibrary(): ClientLibrary = preferences.getClientLibrary()

    /**
     * A null opacMode gives the "/opac?id=" form. A non-null mode that is empty or is anything but
     * "default" (case ignored) gives the slug form. For example, id "42" with mode "new" gives url
     * + "/info/" + slug + "-42", while mode "Default" gives url + "/opac?id=42".
     */
    override fun getBookUrl(title: String, id: String): String {
        val opacMode = getAppConfiguration()?.opacMode
        return if (opacMode != null && (opacMode.isEmpty() || !opacMode.equals("default", ignoreCase = true))) {
            val slug = TitleUtils.slugify(title) + "-" + id
            getClientLibrary().url + "/info/" + slug
        } else {
            String.format(getClientLibrary().url + "/opac?id=%s", id)
        }
    }

    override fun isAutoDownloadEnabled(): Boolean = preferences.isAutoDownloadEnabled()

    override fun setSearchEnabled(enabled: Boolean) {
        preferences.setSearchEnabled(enabled)
    }

    /**
     * Delegates to the handler with the given reflective Type; callers still check the element
     * types of the result.
     */
    private fun loadList(key: String, type: Type): List<Any>? = preferences.getList(key, type)

    /**
     * Serialises any value to a JSON string and stores it with putString. setCurrentFilterList,
     * saveClientLibraries and setEventsIdsLastSeen write through this, and readers parse the same
     * keys with loadList or Gson.
     */
    private fun saveJSON(key: String, value: Any) {
        val json = Gson().toJson(value)
        preferences.putString(key, json)
    }
}
