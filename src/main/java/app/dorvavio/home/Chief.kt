package app.dorvavio.home

/** True for `/help`, `/commands`, their bare forms, or non-blank text made only of trailing punctuation. */
fun isHelpRequest(text: String): Boolean =
    text.trim().lowercase().trimEnd('.', '!', '?').trim() in setOf("/help", "/commands", "help", "commands", "") &&
        text.isNotBlank()

/** The argument of an `/inventory` (or bare `inventory`) command, or null for any other text. */
fun inventoryRequest(text: String): String? {
    val t = text.trim().trimEnd('.', '!', '?').trim()
    if (t.substringBefore(' ').lowercase() != "/inventory" && !t.equals("inventory", ignoreCase = true)) return null
    return t.substringAfter(' ', "").trim()
}
