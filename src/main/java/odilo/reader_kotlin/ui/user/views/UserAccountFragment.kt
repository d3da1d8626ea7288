package odilo.reader_kotlin.ui.user.views

/**
 * The account screen. Only its menu options are part of this code; ids 5 and 7 are the dividers'.
 */
class UserAccountFragment {

    enum class AccountOption(val id: Int) {
        EDIT_PROFILE(0), CHANGE_PASS(1), VIRTUAL_CARD(2), USER_GROUPS(3), INVITATIONS(4), DELETE_ACCOUNT(6), LOGOUT(8)
    }
}
