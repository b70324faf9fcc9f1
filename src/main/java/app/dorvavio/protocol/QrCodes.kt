package app.dorvavio.protocol

import java.util.Base64

/** What a QR code (or its pasted text) holds. */
sealed interface Scanned {
    data class Garden(val invite: GardenInvite) : Scanned
}

/** Invites as one line of text for a QR code: `dorvavio://garden#` and the invite's JSON in base64url. */
object QrCodes {
    private const val PREFIX = "dorvavio://garden#"

    fun encode(invite: GardenInvite): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(dorvavioWireJson.encodeToString(GardenInvite.serializer(), invite).toByteArray(Charsets.UTF_8))

    /** What [text] holds (the full text or the bare payload), or null when it is nothing known. */
    fun parse(text: String): Scanned? = runCatching {
        val payload = text.trim().removePrefix(PREFIX)
        val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        Scanned.Garden(dorvavioWireJson.decodeFromString(GardenInvite.serializer(), json))
    }.getOrNull()
}
