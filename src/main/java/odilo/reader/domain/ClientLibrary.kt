package odilo.reader.domain

/**
 * The library the app logs in to: its id, its address and its single sign-on, if any.
 */
data class ClientLibrary(val libraryId: String = "", val url: String = "", val sso: SSO? = null)

data class SSO(val type: String, val id: String)
