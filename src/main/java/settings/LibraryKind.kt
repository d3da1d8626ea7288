package settings

enum class LibraryKind { PUBLIC, SCHOOL }
