package prefs

import java.security.MessageDigest

object HashUtils {

    /**
     * The digest of the text's UTF-8 bytes in lowercase hex.
     */
    fun hash(text: String, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
