/*
 * Checks which account menu rows getCurrentAccountItems returns for a stored AppConfiguration and
 * its two flags, comparing ids in order. Dividers appear as ids 5 and 7 between the option ids.
 * Each test starts from empty preferences, so the first one sees the menu with no configuration at
 * all.
 */
package app.account

import es.odilo.slsu.R
import menu.AccountItem
import menu.SectionStyle
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.CHANGE_PASS
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.DELETE_ACCOUNT
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.EDIT_PROFILE
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.INVITATIONS
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.LOGOUT
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.USER_GROUPS
import odilo.reader_kotlin.ui.user.views.UserAccountFragment.AccountOption.VIRTUAL_CARD
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceHandler
import settings.AppConfiguration
import settings.LibraryInfo

@RunWith(RobolectricTestRunner::class)
class AccountMenuTest {

    private val account = AccountPreferences(PreferenceHandler(RuntimeEnvironment.getApplication()))

    private fun ids(groups: Boolean = false, branches: Boolean = false) =
        account.getCurrentAccountItems(groups, branches).map { it.id }

    @Test
    fun withoutConfigurationProfileItemsDividersAndLogoutShow() {
        val items = account.getCurrentAccountItems(false, false)

        // With nothing stored, edit profile and change password still show, with both dividers
        // before logout.
        assertEquals(listOf(EDIT_PROFILE.id, CHANGE_PASS.id, 5, 7, LOGOUT.id), items.map { it.id })
        assertEquals(AccountItem(5, 0, 2131231370, SectionStyle.Divider), items[2])
        assertEquals(AccountItem(LOGOUT.id, R.string.LOGOUT_BUTTON, R.drawable.ic_switch_on_off_24, SectionStyle.Item), items[4])
    }

    @Test
    fun configurationAndGroupsAddTheirItemsAndBranchesDropInvitations() {
        // With editProfileEnabled false, both EDIT_PROFILE and CHANGE_PASS disappear; virtual
        // card, invitations and delete (with a URL) are on.
        account.setAppConfiguration(
            AppConfiguration(false, true, true, true, "https://delete", libraryInfo = LibraryInfo("SCHOOL"))
        )

        assertEquals(listOf(VIRTUAL_CARD.id, 5, USER_GROUPS.id, INVITATIONS.id, 7, DELETE_ACCOUNT.id, LOGOUT.id), ids(true))
        // With both flags off, index 2 is INVITATIONS, and its title is the school variant because
        // the type is SCHOOL.
        assertEquals(R.string.GUESTS_SECTION_TITLE_SCHOOL, account.getCurrentAccountItems(false, false)[2].title)
        // The second flag removes INVITATIONS but keeps both dividers.
        assertEquals(listOf(VIRTUAL_CARD.id, 5, USER_GROUPS.id, 7, DELETE_ACCOUNT.id, LOGOUT.id), ids(true, true))
    }

    @Test
    fun deleteAccountNeedsAUrlAndOtherLibrariesGetTheGuestsTitle() {
        account.setAppConfiguration(
            AppConfiguration(invitationsEnabled = true, deleteAccountEnabled = true, deleteAccountUrl = " ", libraryInfo = LibraryInfo("school"))
        )
        // A blank delete URL hides DELETE_ACCOUNT even though it is enabled.
        assertEquals(listOf(EDIT_PROFILE.id, CHANGE_PASS.id, 5, INVITATIONS.id, 7, LOGOUT.id), ids())
        // Lowercase "school" does not match, so the general guests title is used.
        assertEquals(R.string.GUESTS_SECTION_TITLE, account.getCurrentAccountItems(false, false)[3].title)

        account.setAppConfiguration(AppConfiguration(deleteAccountEnabled = true))
        // A null URL hides DELETE_ACCOUNT as well.
        assertEquals(listOf(EDIT_PROFILE.id, CHANGE_PASS.id, 5, 7, LOGOUT.id), ids())
    }
}
