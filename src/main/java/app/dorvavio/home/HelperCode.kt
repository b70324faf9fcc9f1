/*
 * Packs a helper's URL, token and name into one text code and reads it back: encode writes them as
 * a JSON object, base64url-encodes it without padding and prepends the prefix, and decode reverses
 * those steps.
 */
package app.dorvavio.home

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The pairing-code format: `dorvavio-helper:1:<base64url({"url", "token", "name"})>`. */
object HelperCode {
    data class Parts(val url: String, val token: String, val name: String)

    private const val PREFIX = "dorvavio-helper:1:"

    fun encode(p: Parts): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(
                buildJsonObject {
                    put("url", p.url); put("token", p.token); put("name", p.name)
                }.toString().toByteArray(),
            )
        return PREFIX + b64
    }

    /**
     * Any failure, such as bad base64, JSON that is not an object, or a missing or non-primitive
     * key, yields null; the prefix check on the trimmed input runs afterwards, so text without the
     * prefix also yields null.
     */
    fun decode(code: String): Parts? = runCatching {
        val body = code.trim().removePrefix(PREFIX)
        val json = String(Base64.getUrlDecoder().decode(body))
        val o = Json.parseToJsonElement(json).jsonObject
        Parts(o["url"]!!.jsonPrimitive.content, o["token"]!!.jsonPrimitive.content, o["name"]!!.jsonPrimitive.content)
    }.getOrNull()?.takeIf { code.trim().startsWith(PREFIX) }
}
