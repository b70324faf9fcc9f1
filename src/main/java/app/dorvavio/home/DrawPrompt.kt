/*
 * Pulls the subject out of a draw or paint request, or returns null when the text is not one.
 */
package app.dorvavio.home

import kotlin.text.RegexOption

fun drawPrompt(text: String): String? {
    val t = text.trim()
    // Longer phrases come before their prefixes, so "Draw me a cat." gives "a cat"; a bare "draw"
    // gives "".
    return Regex(
        """^(?:/draw|draw me|draw|paint me|paint|picture of)\b[:,]?\s*(.*)$""",
        RegexOption.IGNORE_CASE,
    ).find(t)?.groupValues?.get(1)?.trim()?.trimEnd('.')
}
