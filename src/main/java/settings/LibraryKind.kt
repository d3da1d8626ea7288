/*
 * Library kinds named by LibraryInfo.type; SCHOOL is the only constant.
 */
package settings

enum class LibraryKind { SCHOOL }
