package menu

/**
 * One row of the account menu: its option id, title and icon resources, and whether it is a divider.
 */
data class AccountItem(val id: Int, val title: Int, val icon: Int, val style: SectionStyle)

enum class SectionStyle { Item, Divider }
