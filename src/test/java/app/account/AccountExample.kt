/*
 * Walks the account store through a typical session under Robolectric and prints each result. It
 * logs a user in, saves two client libraries, picks the second, stores a configuration, then
 * prints a book address and the account menu. The preferences persist within the run, so each step
 * reads what the earlier ones wrote.
 */
package app.account

import odilo.reader.domain.ClientLibrary
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceHandler
import settings.AppConfiguration

/**
 * The caller's part, as the app does it. Run with `mvn -B test -Dtest=AccountExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AccountExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val account = AccountPreferences(PreferenceHandler(context))

        account.setUserId("reader42")
        account.setPassword("s3cret")
        account.setUserToken("token-42")
        println("logged in: ${account.isLoggedIn()}, credentials saved: ${account.hasCredentials()}")

        account.saveClientLibraries(
            listOf(ClientLibrary("central", "https://central.example"), ClientLibrary("north", "https://north.example"))
        )
        val libraries = account.getClientLibraries()
        println("client libraries: $libraries")

        account.setClientLibrary(libraries[1])
        account.setAppConfiguration(AppConfiguration(opacMode = "slug", virtualCardEnabled = true))
        println("book url: ${account.getBookUrl("Cien años de soledad", "42")}")

        for (item in account.getCurrentAccountItems(isEgretoState = true, isVlBranchesState = false)) {
            // Dividers carry title 0, which is no resource, so they print as dashes instead of
            // going through getString.
            println("menu: ${item.id} ${if (item.title == 0) "----" else context.getString(item.title)}")
        }
    }
}
