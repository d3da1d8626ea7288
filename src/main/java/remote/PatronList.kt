package remote

/**
 * The user's patron record as the server sends it.
 */
data class PatronList(val userId: String, val name: String, val locale: String, var allowsEpl2: Boolean) {

    fun setEpl2Allowed(allowed: Boolean) {
        allowsEpl2 = allowed
    }
}
