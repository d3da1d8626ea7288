/*
 * Turns a server catalog record into the app's Catalog, copying each field.
 */
package converters

import catalog.Catalog
import remote.CatalogResponse

object CatalogMapper {

    fun toCatalog(response: CatalogResponse) = Catalog(response.id, response.name)
}
