package config

import settings.Client
import settings.LibraryInfo

/**
 * The app configuration as PreferenceHandler keeps it, with the session of the logged-in user.
 */
data class ConfigData(
    val editProfileEnabled: Boolean = true,
    val virtualCardEnabled: Boolean = false,
    val invitationsEnabled: Boolean = false,
    val deleteAccountEnabled: Boolean = false,
    val deleteAccountUrl: String? = null,
    val opacMode: String? = null,
    val libraryInfo: LibraryInfo? = null,
    val clients: List<Client>? = null,
    var userSession: String? = null
)
