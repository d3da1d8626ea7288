/*
 * Checks AccountPreferences, backed by a PreferenceHandler on the Robolectric application, by
 * writing values through its setters and asserting what its getters derive. The tests cover saved
 * libraries coming back with a fixed id, URLs built from the selected library and locale, book URL
 * forms per opac mode, SSO type mapping, and the SIR login check that rewrites the stored library.
 */
package app.account

import odilo.reader.domain.ClientLibrary
import odilo.reader.domain.SSO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceHandler
import settings.AppConfiguration
import settings.Client

@RunWith(RobolectricTestRunner::class)
class ClientLibraryTest {

    /**
     * Several tests first assert empty or default values, so they rely on stored preferences
     * starting empty in each test.
     */
    private val account = AccountPreferences(PreferenceHandler(RuntimeEnvironment.getApplication()))

    @Test
    fun savedLibrariesComeBackWithTheLocalLibraryId() {
        assertEquals(emptyList<ClientLibrary>(), account.getClientLibraries())

        // On read, every stored id is replaced by "local" while URL and SSO are kept, as the next
        // assertion shows.
        account.saveClientLibraries(listOf(ClientLibrary("1", "https://a", SSO("CAS", "c")), ClientLibrary("2", "https://b")))

        assertEquals(
            listOf(ClientLibrary("local", "https://a", SSO("CAS", "c")), ClientLibrary("local", "https://b")),
            account.getClientLibraries()
        )
    }

    @Test
    fun selectedLibraryGivesTheAddresses() {
        assertEquals(ClientLibrary(), account.getClientLibrary())
        account.setClientLibrary(ClientLibrary("1", "https://lib"))
        account.setLocale("es")

        assertEquals(ClientLibrary("1", "https://lib"), account.getClientLibrary())
        assertEquals("https://lib", account.getBaseUrlSaved())
        // Built as base URL, "/opac/?locale=", the saved locale, "&client=app#", then the library
        // id.
        assertEquals("https://lib/opac/?locale=es&client=app#1", account.getLibraryInformationUrl())
    }

    @Test
    fun bookUrlFollowsOpacMode() {
        account.setClientLibrary(ClientLibrary("1", "https://lib"))
        // Before any configuration is set, and with "DEFAULT", the book link uses the id query; ""
        // and "slug" both give a slug, so "El Niño" with "42" becomes "el-nino-42".
        assertEquals("https://lib/opac?id=42", account.getBookUrl("El Niño", "42"))

        val urls = listOf("DEFAULT", "", "slug").map {
            account.setAppConfiguration(AppConfiguration(opacMode = it))
            account.getBookUrl("El Niño", "42")
        }
        assertEquals(listOf("https://lib/opac?id=42", "https://lib/info/el-nino-42", "https://lib/info/el-nino-42"), urls)
    }

    @Test
    fun ssoTypeIsMappedAndFallsBackToSaml2() {
        assertEquals("SAML2", account.getSsoType())
        account.setClientLibrary(ClientLibrary(sso = SSO("", "id")))
        assertFalse(account.hasSso())

        val types = listOf("CAS", "SIR", "OAUTH", "LDAP").map {
            account.setClientLibrary(ClientLibrary(sso = SSO(it, "id")))
            account.getSsoType()
        }
        // "SIR" maps to SAML2 and "OAUTH" to OAUTH2, while an empty type means no SSO.
        assertEquals(listOf("CAS", "SAML2", "OAUTH2", "LDAP"), types)
        assertTrue(account.hasSso())
    }

    @Test
    fun sirLoginTakesTheIdBetweenEqualsAndCallback() {
        account.setClientLibrary(ClientLibrary("1", "https://lib"))
        account.setUserToken("app")
        account.setAppConfiguration(AppConfiguration(clients = listOf(Client("app", listOf("https://other")))))
        account.checkSirLogin()
        // The client's URL does not match, so the library is left unchanged.
        assertEquals(ClientLibrary("1", "https://lib"), account.getClientLibrary())

        account.setAppConfiguration(AppConfiguration(clients = listOf(Client("app", listOf("EXTERNAL_URL?id=abc&callback")))))
        account.checkSirLogin()

        // The id is taken from after "=" up to "callback", so the "&" stays in it.
        assertEquals(ClientLibrary("1", "https://lib", SSO("SIR", "abc&")), account.getClientLibrary())
    }
}
