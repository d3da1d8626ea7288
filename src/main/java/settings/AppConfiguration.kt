package settings

/**
 * The library's configuration of the app: which account options show and how its addresses are built.
 */
data class AppConfiguration(
    val editProfileEnabled: Boolean = true,
    val virtualCardEnabled: Boolean = false,
    val invitationsEnabled: Boolean = false,
    val deleteAccountEnabled: Boolean = false,
    val deleteAccountUrl: String? = null,
    val opacMode: String? = null,
    val libraryInfo: LibraryInfo? = null,
    val clients: List<Client>? = null
)

/**
 * The kind of library, as LibraryKind names it.
 */
data class LibraryInfo(val type: String? = null)

/**
 * A login client of the library and the addresses it opens.
 */
data class Client(val clientId: String = "", val urls: List<String>? = null)
