/*
 * Deletes a file and returns whether the delete succeeded.
 */
package storage

import java.io.File

object FileManager {

    fun delete(file: File) = file.delete()
}
