/*
 * Footer text, stored by PreferenceHandler under the Footer key.
 */
package remote

data class FooterData(val text: String)
