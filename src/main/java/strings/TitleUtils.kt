package strings

import java.text.Normalizer

object TitleUtils {

    /**
     * Lowercase, accents dropped and each run of other characters one "-": "Cien años, 2ª" gives "cien-anos-2a".
     */
    fun slugify(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFKD).replace(Regex("\\p{M}"), "").lowercase()
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')
}
