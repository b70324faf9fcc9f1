/*
 * Sends one wake request to the push relay so that the other members' devices learn of a new
 * envelope. It encodes the envelope and picks up to 64 other members with push tokens from the
 * shared DAO. It then posts them as JSON to the relay on the IO dispatcher and logs the outcome
 * through pushWake.note. Any failure ends the call after a single log line.
 */
package app.dorvavio.android.push

import app.dorvavio.protocol.MessageEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Asks the push relay to wake the other members of [gardenID] for [envelope]. */
internal class WakeMembers(
    private val envelope: MessageEnvelope,
    private val pushWake: PushWake,
    private val gardenID: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bytes = envelope.encoded()
        // Size is measured in UTF-8 bytes of the encoded string, not characters; oversized
        // envelopes are never sent.
        if (bytes.toByteArray().size > PushWake.MAX_ENVELOPE_BYTES) return

        // Our own key and token-less members are removed before the cap, so 70 eligible members
        // yield the first 64 in DAO order.
        val targets = pushWake.dao.membersOnce(gardenID)
            .filter { it.pubkey != pushWake.myPubkey && it.pushToken != null }
            .take(64)
        if (targets.isEmpty()) return

        val body = buildJsonObject {
            put("v", 1)
            put("envelope", bytes)
            putJsonArray("to") {
                targets.forEach { m ->
                    add(buildJsonObject {
                        // A missing platform defaults to fcm, and env is written only when known.
                        put("p", m.pushPlatform ?: "fcm")
                        // The filter above already excluded null tokens.
                        put("t", m.pushToken!!)
                        m.pushEnv?.let { put("env", it) }
                    })
                }
            }
        }

        // null when the relay could not be reached at all
        val (code, text) = withContext(Dispatchers.IO) {
            // Exceptions from the call become null, which the elvis below turns into the
            // unreachable note.
            runCatching {
                pushWake.http.newCall(
                    Request.Builder()
                        .url(PushWake.RELAY)
                        .post(body.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                ).execute().use { it.code to it.body?.string() }
            }.getOrNull()
        } ?: run { pushWake.note("wake: relay unreachable"); return }
        // Only 202 counts as accepted.
        if (code != 202) { pushWake.note("wake: HTTP $code"); return }

        // A missing or unparseable reply body is logged with the same HTTP note and stops before
        // any tokens are forgotten.
        val parsed = runCatching {
            pushWake.relayJson.decodeFromString(PushWake.WakeReply.serializer(), text.orEmpty())
        }.getOrNull() ?: run { pushWake.note("wake: HTTP $code"); return }

        // Tokens the relay reports as gone are forgotten.
        pushWake.note("wake: sent ${parsed.sent}/${targets.size}")
        if (parsed.gone.isNotEmpty()) pushWake.dao.forgetPushTokens(parsed.gone)
    }
}
