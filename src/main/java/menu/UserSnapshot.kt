/*
 * Groups the user id, name, register endpoint and last access time with a visibility flag.
 */
package menu

data class UserSnapshot(val userId: String, val userName: String, val registerEndpoint: String, val sessionInfo: SessionInfo)

data class SessionInfo(val lastAccess: Long, val visible: Boolean)
