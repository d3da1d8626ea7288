/*
 * Theme choices; PreferenceHandler stores the ordinal, so the order matters.
 */
package theme

enum class ThemeMode { LIGHT, DARK, SYSTEM }
