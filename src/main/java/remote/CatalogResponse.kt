/*
 * A catalog record as stored under the CatalogResponse key, with id and name.
 */
package remote

data class CatalogResponse(val id: String, val name: String)
