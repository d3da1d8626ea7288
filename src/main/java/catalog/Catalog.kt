/*
 * A catalog as the app shows it, with its id and name.
 */
package catalog

data class Catalog(val id: String, val name: String)
