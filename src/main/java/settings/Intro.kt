/*
 * An intro title and text, stored as JSON under the Intro key.
 */
package settings

data class Intro(val title: String, val text: String)
