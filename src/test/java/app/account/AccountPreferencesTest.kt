/*
 * Exercises AccountPreferences over a real PreferenceHandler under Robolectric, with one group of
 * behaviour per test. The groups are credentials and the clearing methods, login and session
 * state, tokens, locale, configuration, stored lists, hashing, the profile picture, and display,
 * player, version and device settings. Several tests write keys directly through the handler to
 * set up values that the account only reads, or read keys back to check what a setter wrote.
 * Robolectric gives each test a fresh application, so every test starts from empty preferences.
 */
package app.account

import catalog.Catalog
import com.google.gson.Gson
import config.ConfigData
import odilo.reader.domain.login.RefreshToken
import odilo.reader.domain.login.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceHandler
import remote.CatalogResponse
import remote.FooterData
import session.AccountResponse
import settings.AppConfiguration
import settings.BookClubConfiguration
import settings.Intro
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountPreferencesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val handler = PreferenceHandler(context)
    private val account = AccountPreferences(handler)

    /**
     * Fills every value the clearing tests check, so each clear can be seen keeping or dropping
     * it.
     */
    private fun logIn() {
        account.setUserId("u1")
        account.setPassword("secret")
        account.setUserName("Ana")
        account.setUserToken("token")
        account.setSessionId("session")
        account.saveRefreshToken(RefreshToken("Bearer", "access", 3600L, "refresh", ""))
        account.saveLoginResponse(UserInfo("u1", "Ana", "es"))
    }

    @Test
    fun credentialsAreKeptUntilCleared() {
        assertFalse(account.hasCredentials())
        logIn()
        account.setRemember(true)
        account.setRememberSession(true)

        assertTrue(account.hasCredentials())
        assertEquals(listOf("u1", "secret", "Ana"), listOf(account.getUserId(), account.getPassword(), account.getUserName()))
        assertTrue(account.isRemember() && account.isSessionRemembered())

        // Clearing only the user id is enough to turn hasCredentials false.
        account.clearUserId()
        assertFalse(account.hasCredentials())
    }

    @Test
    fun clearSessionDataKeepsUserNameAndTokenData() {
        logIn()
        // Expected to survive clearSessionData with only userSession set back to null.
        account.setConfiguration(ConfigData(virtualCardEnabled = true, userSession = "s"))
        account.setIntro(Intro("Welcome", "text"))

        account.clearSessionData()

        assertEquals(listOf("", "", "Ana"), listOf(account.getUserId(), account.getPassword(), account.getUserName()))
        assertFalse(account.isLoggedIn())
        assertEquals(ConfigData(virtualCardEnabled = true), account.getConfiguration())
        assertNull(account.getIntro())
        // TokenData survives this clear, unlike with clearLoginData.
        assertTrue(account.hasRefreshToken())
    }

    @Test
    fun clearLoginDataAndClearPreferencesDropTheLogin() {
        logIn()
        account.clearLoginData()

        assertEquals(listOf("", "", "", ""), listOf(account.getUserId(), account.getPassword(), account.getLoginToken(), account.getSessionId()))
        assertNull(account.getLoginResponse())
        // clearLoginData also removes TokenData, so the refresh token is gone.
        assertFalse(account.hasRefreshToken())
        // userName is not in clearLoginData's key list, so only clearPreferences removes it.
        assertEquals("Ana", account.getUserName())

        account.clearPreferences()
        assertEquals("", account.getUserName())
    }

    @Test
    fun loginStateAndTokens() {
        assertFalse(account.isLoggedIn())
        logIn()
        account.setAuthToken("auth")

        assertTrue(account.isLoggedIn())
        assertEquals(listOf("token", "auth", "session"), listOf(account.getLoginToken(), account.getAccessToken(), account.getSessionId()))
    }

    @Test
    fun sessionTimer() {
        // No expiration is stored, which reads as 0 and is not after now, so the session counts as
        // expired.
        assertTrue(account.isSessionExpired())
        account.extendSession()
        assertFalse(account.isSessionExpired())
        account.resetSessionTimer()
        assertTrue(account.isSessionExpired())
    }

    @Test
    fun refreshTokenAndItsNullForm() {
        assertFalse(account.hasSpecialToken())
        // The scope is empty because toRefreshToken always sets it empty, and any other scope
        // would not read back equal.
        account.saveRefreshToken(RefreshToken("Bearer", "access", 3600L, "refresh", ""))

        assertEquals(RefreshToken("Bearer", "access", 3600L, "refresh", ""), account.getRefreshToken())
        assertEquals("refresh", account.getRefreshTokenValue())
        assertEquals("Bearer", account.getAuthTokenType())
        assertTrue(account.hasRefreshToken() && account.hasSpecialToken())

        account.saveRefreshToken(null)
        assertFalse(account.hasRefreshToken())
        // After a null save the getter returns empty fields and zero, not null.
        assertEquals(RefreshToken("", "", 0L, "", ""), account.getRefreshToken())
    }

    @Test
    fun loginResponseSetsTheLocaleUnlessEmpty() {
        assertNull(account.getLoginResponse())
        // With no locale stored, the device language is the fallback.
        assertEquals(Locale.getDefault().language, account.getLocaleCode())
        account.saveLoginResponse(UserInfo("u1", "Ana", "es"))
        // The second response replaces the stored one but, with its empty locale, keeps "es".
        account.saveLoginResponse(UserInfo("u1", "Ana B", ""))

        assertEquals(UserInfo("u1", "Ana B", ""), account.getLoginResponse())
        assertEquals("es", account.getLocaleCode())
        account.setLocale("fr")
        assertEquals("fr", account.getLocaleCode())
    }

    @Test
    fun userInfoCarriesTheEpl2Flag() {
        // With no user info stored, the flag is not kept, and no user info is created.
        account.setEpl2PatronsAllowed(true)
        assertNull(account.getUserInfo())

        account.setUserInfo(UserInfo("u1", "Ana", "es"))
        account.setEpl2PatronsAllowed(true)
        assertEquals(UserInfo("u1", "Ana", "es", true), account.getUserInfo())
    }

    @Test
    fun configurationIsStoredAndNullIsIgnored() {
        assertNull(account.getAppConfiguration())
        val configuration = AppConfiguration(virtualCardEnabled = true, opacMode = "default")
        account.setAppConfiguration(configuration)
        assertEquals(configuration, account.getAppConfiguration())

        account.setConfiguration(ConfigData(userSession = "s"))
        // Unlike PreferenceHandler.setConfiguration, a null here leaves the stored value in place.
        account.setConfiguration(null)
        assertEquals(ConfigData(userSession = "s"), account.getConfiguration())
    }

    @Test
    fun catalogsAreMappedFromTheStoredList() {
        assertEquals(emptyList<Catalog>(), account.getCatalogResponses())
        // Writes the list as Gson JSON directly under the key the account reads.
        handler.putString("CatalogResponse", Gson().toJson(listOf(CatalogResponse("1", "Kids"))))
        assertEquals(listOf(Catalog("1", "Kids")), account.getCatalogResponses())
    }

    @Test
    fun eventsLastSeen() {
        // Nothing stored gives an empty list, not null.
        assertEquals(emptyList<String>(), account.getEventsIdsLastSeen())
        account.setEventsIdsLastSeen(listOf("e1", "e2"))
        account.setEventsLastSeenDate(1234L)

        assertEquals(listOf("e1", "e2"), account.getEventsIdsLastSeen())
        assertEquals(1234L, account.getEventsLastSeenDate())
    }

    @Test
    fun bookClubAndAccountResponses() {
        assertNull(account.getBookClubConfiguration())
        assertNull(account.getAccountResponse())
        account.setBookClubConfiguration(BookClubConfiguration(true, "https://club"))
        account.setAccountResponse(AccountResponse("a1", "t1"))
        account.setFindAwaySessionId("a1", "s1")
        // Session ids are kept per account, so a2's entry must not change what a1 reads.
        account.setFindAwaySessionId("a2", "s2")

        assertEquals(BookClubConfiguration(true, "https://club"), account.getBookClubConfiguration())
        assertEquals(AccountResponse("a1", "t1"), account.getAccountResponse())
        // getAccountToken returns the account's session id, not the stored response's token.
        assertEquals("s1", account.getAccountToken("a1"))
    }

    @Test
    fun registrationSumIsTheMd5OfNameDateAndSalt() {
        handler.putString("hashSalt", "salt")
        // A fixed expected digest; a different order, salt or algorithm would change it.
        assertEquals("f1a903448151630146d3b6263cf901cd", account.createPasswordSumRegister("ana", "2026-12-16"))
    }

    @Test
    fun profilePictureAndSnapshot() {
        // Creates the file that deleteProfilePicture must remove.
        val picture = File(context.filesDir, "Pictures/my_self.jpeg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        account.setProfilePictureUrl("https://pic")
        account.setProfileUrl("https://profile")
        handler.putString("registerEndpoint", "https://register")
        logIn()
        account.setLastAccessTime(99L)

        account.deleteProfilePicture()

        assertFalse(picture.exists())
        assertEquals("", handler.getString("profilePictureUrl"))
        // profileUrl is a separate key and stays after the picture is deleted.
        assertEquals("https://profile", account.getProfileUrl())
        // Comparing toString checks every field, including the nested SessionInfo, in one
        // assertion.
        assertEquals("UserSnapshot(userId=u1, userName=Ana, registerEndpoint=https://register, sessionInfo=SessionInfo(lastAccess=99, visible=true))",
            account.getUserSnapshot().toString())
    }

    @Test
    fun readingAndDisplaySettings() {
        assertNull(account.getEpubColor())
        // Stored as a raw int; 2 is SYSTEM's ordinal in ThemeMode.
        account.setSavedTheme(2)
        account.setDarkMode(true)
        account.setReadingFontScale(1.5f)
        account.setAccessibility(true)
        handler.putInt("epubColor", 3)

        assertEquals(2, account.getSavedTheme())
        assertTrue(account.isDarkMode() && account.isAccessibilityEnabled())
        assertEquals(1.5f, account.getReadingFontScale())
        assertEquals(3, account.getEpubColor())
    }

    @Test
    fun playerAndLinks() {
        assertNull(account.getFooterText())
        account.setPlayerNotificationEnabled(true)
        account.setPendingPlayerAlert(2)
        account.setBranchLink("link")
        account.setActivationId("act")
        account.setFooter(FooterData("footer"))
        account.setIntro(Intro("Welcome", "text"))

        assertTrue(account.isPlayerNotificationEnabled())
        assertEquals(listOf("link", "act", "footer"), listOf(account.getBranchLink(), account.getActivationId(), account.getFooterText()))
        assertEquals(2, account.getPendingPlayerAlert())
        assertEquals(Intro("Welcome", "text"), account.getIntro())
    }

    @Test
    fun versionAndUpdates() {
        account.setVersionCode(3)
        // The second call copies 3 into oldVersionCode before storing 4.
        account.setVersionCode(4)
        account.setPendingUpdateVersion(7)
        // A null leaves the pending version at 7, as the read-back below shows.
        account.setPendingUpdateVersion(null)
        // Stores the notification time as the app's own last update time, so the first comparison
        // below is between equal values.
        handler.putString("update_app_last_notification", account.getLastUpdate().toString())

        assertEquals(listOf(4, 3, 7), listOf(account.getVersionCode(), account.getOldVersionCode(), handler.getInt("pendingUpdateVersion")))
        assertEquals("1.0", account.getVersionName())
        // Equal times count as no update since the notification.
        assertTrue(account.noUpdateSinceNotification(account.getLastNotificationUpdateApp()))
        // A notification one millisecond earlier means the app was updated after it.
        assertFalse(account.noUpdateSinceNotification((account.getLastUpdate() - 1).toString()))
    }

    @Test
    fun resourcesAndDevice() {
        account.addResource("a")
        account.addResource("b")
        // Adding "a" again does not duplicate it, because the resources are kept as a set.
        account.addResource("a")
        account.saveResources("all")
        account.setSelectedLibrary("lib")
        handler.putString("FirebaseAppToken", "fcm")

        assertEquals(setOf("a", "b"), handler.getResourceSet())
        assertEquals(listOf("all", "lib"), listOf(handler.getString("resources"), handler.getString("libraryResources")))
        // Both getters read the same stored key.
        assertEquals(listOf("fcm", "fcm"), listOf(account.getDeviceToken(), account.getFirebaseToken()))
        assertNotEquals("", account.getDeviceId())
        // The id is created once and stored, so a new handler on the same context returns the same
        // value.
        assertEquals(account.getDeviceId(), AccountPreferences(PreferenceHandler(context)).getDeviceId())
    }

    @Test
    fun storedFlagsAndValues() {
        assertTrue(account.isFirstRun())
        account.setLastSyncDate(5L)
        account.setLoginSkillId("skill")
        listOf(account::setCatalogEnabled, account::setAutoPlay, account::setDownloadEnabled, account::setSyncSwitch,
            account::setAnalyticsEnabled, account::setNotificationEnabled, account::setFCMTokenPending, account::setOffline,
            account::setWelcomeShown, account::setSearchEnabled, account::setTermsAccepted).forEach { it(true) }
        // These flags have no setter on the account, so they are written through the handler.
        listOf("downloadsPaused", "cacheEnabled", "registrationComplete", "testMode", "onBoardingDone",
            "profileCompleted", "autoDownload", "clientLibraryDirty").forEach { handler.putBoolean(it, true) }
        handler.putString("regionCode", "ES")

        assertEquals(5L, account.getLastSyncTime())
        assertEquals("skill", account.getSkillIdValue())
        // Eleven keys, one for each setter called above, in the same order.
        assertEquals(List(11) { true }, listOf("catalogEnabled", "autoPlay", "downloadEnabled", "syncSwitch", "analyticsEnabled",
            "notificationEnabled", "fcmTokenPending", "offline", "welcomeShown", "searchEnabled", "termsAccepted").map { handler.getBoolean(it, false) })
        assertTrue(listOf(account.isDownloadsPaused(), account.isCacheEnabled(), account.isRegistrationComplete(), account.isTestMode(),
            account.isOnBoardingDone(), account.isProfileCompleted(), account.isAutoDownloadEnabled(), account.isClientLibraryDirty()).all { it })
        assertEquals("ES", account.getRegionCode())
    }
}
