/*
 * Reads and writes one private SharedPreferences file, keyed by plain strings, for login values,
 * tokens, settings and whole objects. Primitive getters turn a missing key into an empty string, 0
 * or the given default. Object getters parse the stored string with Gson, so a missing object
 * comes back as null. Every write goes through edit, and reads see it at once. Some values are
 * derived: the device id is created on first read, the locale and base URL fall back to other
 * sources, and setVersionCode keeps the previous code.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import config.ConfigData
import odilo.reader.domain.ClientLibrary
import remote.AccountData
import remote.BookClubResponse
import remote.FooterData
import remote.PatronList
import remote.TokenData
import session.AccountResponse
import settings.Intro
import theme.ThemeMode
import java.lang.reflect.Type
import java.util.Locale
import java.util.UUID

/**
 * The app's SharedPreferences file. Objects are kept as Gson JSON under one key each, and a null
 * object removes its key.
 */
class PreferenceHandler(private val context: Context) {

    /**
     * Every handler built on the same context shares this file, so a new instance sees earlier
     * writes.
     */
    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getContext(): Context = context

    /**
     * A missing key and a stored null both give an empty string, which Gson parses to null for
     * getObject and getList.
     */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

    /**
     * A missing key reads as 0, here and in getLong.
     */
    fun getInt(key: String) = preferences.getInt(key, 0)

    fun getLong(key: String) = preferences.getLong(key, 0L)

    fun putString(key: String, value: String) = edit { putString(key, value) }

    fun putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }

    fun putInt(key: String, value: Int) = edit { putInt(key, value) }

    fun putLong(key: String, value: Long) = edit { putLong(key, value) }

    fun clear() = edit { clear() }

    /**
     * Null when the key is missing; the result is unchecked, so the type passed in must describe a
     * list.
     */
    fun getList(key: String, type: Type): List<Any>? = gson.fromJson(getString(key), type)

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the change.
     */
    private fun edit(change: SharedPreferences.Editor.() -> Unit) = preferences.edit().apply(change).apply()

    /**
     * Null when nothing is stored; a string that is not valid JSON for the type makes Gson throw.
     */
    private fun <T> getObject(key: String, type: Class<T>): T? = gson.fromJson(getString(key), type)

    /**
     * Removing the key on null keeps getObject returning null afterwards.
     */
    private fun setObject(key: String, value: Any?) =
        if (value == null) edit { remove(key) } else putString(key, gson.toJson(value))

    private fun packageInfo() = context.packageManager.getPackageInfo(context.packageName, 0)

    fun getUserId() = getString("userId")

    fun setUserId(userId: String) = putString("userId", userId)

    fun getPassword() = getString("password")

    fun setPassword(password: String) = putString("password", password)

    fun getUserName() = getString("userName")

    fun setRemember(remember: Boolean) = putBoolean("remember", remember)

    fun isRemember() = getBoolean("remember", false)

    fun setRememberSession(remember: Boolean) = putBoolean("rememberSession", remember)

    fun isSessionRemembered() = getBoolean("rememberSession", false)

    fun setUserToken(token: String) = putString("userToken", token)

    fun getLoginToken() = getString("userToken")

    /**
     * Logged in means only that a user token is stored.
     */
    fun isLoggedIn() = getLoginToken().isNotEmpty()

    fun setAuthToken(token: String) = putString("authToken", token)

    fun getAccessToken() = getString("authToken")

    fun setSessionExpiration(time: Long) = putLong("sessionExpiration", time)

    /**
     * An unset expiration reads as 0, so a fresh store counts as expired, and so does an
     * expiration equal to now.
     */
    fun isSessionExpired() = getLong("sessionExpiration") <= System.currentTimeMillis()

    fun setLocale(locale: String) = putString("locale", locale)

    /**
     * The stored locale, or else the device language, for example "en" on an English device.
     */
    fun getLocale() = getString("locale").ifEmpty { getUserLocale() }

    fun getUserLocale(): String = Locale.getDefault().language

    fun setLastAccessTime(time: Long) = putLong("lastAccessTime", time)

    fun getLastAccessTime() = getLong("lastAccessTime")

    fun setLastSyncDate(date: Long) = putLong("lastSyncDate", date)

    fun getLastSyncTime() = getLong("lastSyncDate")

    fun setLoginSkillId(skillId: String) = putString("skillId", skillId)

    fun getSkillId() = getString("skillId")

    /**
     * Stores the ordinal, with SYSTEM as 2, so reordering ThemeMode changes what saved values
     * mean.
     */
    fun setThemeMode(mode: ThemeMode) = putInt("themeMode", mode.ordinal)

    /**
     * Unset reads as 0, which is LIGHT's ordinal.
     */
    fun getSavedTheme() = getInt("themeMode")

    fun setDarkMode(enabled: Boolean) = putBoolean("darkMode", enabled)

    fun isDarkMode() = getBoolean("darkMode", false)

    fun setReadingFontScale(scale: Float) = edit { putFloat("readingFontScale", scale) }

    fun getReadingFontScale() = preferences.getFloat("readingFontScale", 1f)

    fun setVersionCode(code: Int) {
        // The current code is copied to oldVersionCode before it is overwritten: after 3 and then
        // 4, old is 3 and current is 4. In the other order both would be 4.
        putInt("oldVersionCode", getVersionCode())
        putInt("versionCode", code)
    }

    fun getVersionCode() = getInt("versionCode")

    fun getOldVersionCode() = getInt("oldVersionCode")

    /**
     * PackageInfo.versionName can be null, which reads here as empty.
     */
    fun getVersionName(): String = packageInfo().versionName ?: ""

    /**
     * The app's install or last update time, in epoch milliseconds.
     */
    fun getLastUpdate() = packageInfo().lastUpdateTime

    /**
     * True when the app was last updated no later than the time, in milliseconds, that the text holds.
     */
    fun noUpdateSinceNotification(lastNotification: String) = getLastUpdate() <= (lastNotification.toLongOrNull() ?: 0L)

    fun setPendingUpdateVersion(version: Int) = putInt("pendingUpdateVersion", version)

    /**
     * Created and stored on the first read, so later reads from any handler on this file return
     * the same id.
     */
    fun getDeviceId() = getString("deviceId").ifEmpty { UUID.randomUUID().toString().also { putString("deviceId", it) } }

    fun getDeviceToken() = getString("FirebaseAppToken")

    /**
     * Empty when no client library is stored, because getClientLibrary falls back to defaults.
     */
    fun getBaseUrl() = getClientLibrary().url

    /**
     * One key per account, so different accounts do not overwrite each other's ids.
     */
    fun setFindAwaySessionId(accountId: String, sessionId: String) = putString("findAwaySessionId_$accountId", sessionId)

    fun getFindAwaySessionId(accountId: String) = getString("findAwaySessionId_$accountId")

    fun getResourceSet(): Set<String> = preferences.getStringSet("resourceSet", null) ?: emptySet()

    fun setResourceSet(resources: Set<String>) = edit { putStringSet("resourceSet", resources) }

    fun setResources(resources: String) = putString("resources", resources)

    fun setLibraryResources(resources: String) = putString("libraryResources", resources)

    fun setProfilePictureUrl(url: String) = putString("profilePictureUrl", url)

    /**
     * Null only when the key is absent, so a stored 0 stays distinct from unset.
     */
    fun getEpubColor() = if (preferences.contains("epubColor")) getInt("epubColor") else null

    /**
     * Defaults to true, since nothing stored means a first run.
     */
    fun isFirstRun() = getBoolean("firstRun", true)

    fun getRegionCode() = getString("regionCode")

    fun getHashSalt() = getString("hashSalt")

    fun getRegisterEndpoint() = getString("registerEndpoint")

    fun isDownloadsPaused() = getBoolean("downloadsPaused", false)

    fun isCacheEnabled() = getBoolean("cacheEnabled", false)

    fun isRegistrationComplete() = getBoolean("registrationComplete", false)

    fun isTestMode() = getBoolean("testMode", false)

    fun isOnBoardingDone() = getBoolean("onBoardingDone", false)

    fun isProfileCompleted() = getBoolean("profileCompleted", false)

    fun isAutoDownloadEnabled() = getBoolean("autoDownload", false)

    fun isClientLibraryDirty() = getBoolean("clientLibraryDirty", false)

    fun setCatalogEnabled(enabled: Boolean) = putBoolean("catalogEnabled", enabled)

    fun setTermsAccepted(accepted: Boolean) = putBoolean("termsAccepted", accepted)

    fun setAutoPlay(autoPlay: Boolean) = putBoolean("autoPlay", autoPlay)

    fun setDownloadEnabled(enabled: Boolean) = putBoolean("downloadEnabled", enabled)

    fun setSyncSwitch(enabled: Boolean) = putBoolean("syncSwitch", enabled)

    fun setAnalyticsEnabled(enabled: Boolean) = putBoolean("analyticsEnabled", enabled)

    fun setPartnerLibraryId(partnerLibraryId: String) = putString("partnerLibraryId", partnerLibraryId)

    fun setNotificationEnabled(enabled: Boolean) = putBoolean("notificationEnabled", enabled)

    fun setFcmTokenPending(pending: Boolean) = putBoolean("fcmTokenPending", pending)

    fun setOffline(offline: Boolean) = putBoolean("offline", offline)

    fun setBottomLayout(state: Int) = putInt("bottomLayout", state)

    fun setWelcomeShown(shown: Boolean) = putBoolean("welcomeShown", shown)

    fun setSearchEnabled(enabled: Boolean) = putBoolean("searchEnabled", enabled)

    fun getConfiguration() = getObject("ConfigData", ConfigData::class.java)

    fun setConfiguration(configData: ConfigData?) = setObject("ConfigData", configData)

    fun getTokenData() = getObject("TokenData", TokenData::class.java)

    fun setTokenData(tokenData: TokenData?) = setObject("TokenData", tokenData)

    fun getPatrons() = getObject("Patrons", PatronList::class.java)

    fun setPatrons(patrons: PatronList?) = setObject("Patrons", patrons)

    fun getBookClubData() = getObject("BookClubData", BookClubResponse::class.java)

    fun setBookClubData(bookClubData: BookClubResponse?) = setObject("BookClubData", bookClubData)

    fun getFooter() = getObject("Footer", FooterData::class.java)

    fun setFooter(footer: FooterData?) = setObject("Footer", footer)

    fun getIntro() = getObject("Intro", Intro::class.java)

    fun setIntro(intro: Intro?) = setObject("Intro", intro)

    /**
     * Never null: it falls back to a library with empty id and url and no SSO.
     */
    fun getClientLibrary() = getObject("ClientLibrary", ClientLibrary::class.java) ?: ClientLibrary()

    fun setClientLibrary(clientLibrary: ClientLibrary?) = setObject("ClientLibrary", clientLibrary)

    /**
     * Reads the AccountResponse key as AccountData; both classes have accountId and token, and
     * Gson matches by field name.
     */
    fun getAccountData() = getObject("AccountResponse", AccountData::class.java)

    fun setAccountResponse(accountResponse: AccountResponse?) = setObject("AccountResponse", accountResponse)

    /**
     * Removes all these keys in one edit and keeps userName, locale, settings and configuration;
     * removing TokenData is what ends the refresh token.
     */
    fun clearLoginData() = edit {
        listOf("userId", "password", "userToken", "authToken", "idToken", "sessionId", "TokenData", "LoginResponse")
            .forEach { remove(it) }
    }
}
