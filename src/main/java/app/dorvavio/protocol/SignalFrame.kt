package app.dorvavio.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Signed signaling frames: the sender's identity signs the frame (its `to` included) together with
 * the room, and stamps it with `at`, so a frame can't be forged, altered, redirected, or replayed
 * into another room; [ReplayGuard] refuses it a second time in the same one.
 */
object SignalFrame {
    /** How far a frame's `at` may be from now. */
    private const val SKEW_MILLIS = 5 * 60_000L

    /** The last `at` stamped: strictly increasing, so frames of one millisecond stay distinct. */
    private val last = AtomicLong()

    /** Why a frame was dropped; [wire] is its word in the log. */
    enum class Drop(val wire: String) {
        Malformed("malformed"),
        Stale("stale"),
        BadSignature("bad signature"),
    }

    /** [obj] from [identity], stamped and signed for [room]. */
    fun sign(obj: JsonObject, room: String, identity: Identity): JsonObject {
        val now = System.currentTimeMillis()
        val at = last.updateAndGet { maxOf(now, it + 1) }
        val stamped = JsonObject(obj - "sig" + mapOf("from" to JsonPrimitive(identity.publicKeyHex), "at" to JsonPrimitive(at)))
        val sig = identity.sign(payload(stamped, room))
        return JsonObject(stamped + ("sig" to JsonPrimitive(Hex.encode(sig))))
    }

    /** Null when [obj] is a fresh frame its `from` signed for [room]; else why it is dropped. */
    fun verify(obj: JsonObject, room: String): Drop? {
        val from = (obj["from"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return Drop.Malformed
        val at = (obj["at"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return Drop.Malformed
        val sig = (obj["sig"] as? JsonPrimitive)?.takeIf { it.isString }?.let { Hex.decode(it.content) } ?: return Drop.Malformed
        if (abs(System.currentTimeMillis() - at) > SKEW_MILLIS) return Drop.Stale
        if (!Identity.verify(sig, payload(JsonObject(obj - "sig"), room), from)) return Drop.BadSignature
        return null
    }

    private fun payload(obj: JsonObject, room: String): ByteArray = domain("signal", room, canonical(obj))

    /** Compact JSON with keys sorted, at every depth. */
    private fun canonical(e: JsonElement): String = when (e) {
        is JsonObject -> e.entries.sortedBy { it.key }.joinToString(",", "{", "}") { (k, v) -> JsonPrimitive(k).toString() + ":" + canonical(v) }
        is JsonArray -> e.joinToString(",", "[", "]") { canonical(it) }
        else -> e.toString()
    }

    /** Refuses a frame `(type, from, at)` seen before, or too old to tell. Thread-safe. */
    class ReplayGuard {
        private val seen = HashMap<String, Long>()

        @Synchronized
        fun accept(type: String, from: String, at: Long): Boolean {
            val now = System.currentTimeMillis()
            if (at < now - SKEW_MILLIS) return false
            seen.values.removeIf { it < now - 2 * SKEW_MILLIS }
            return seen.putIfAbsent("$type$SEP$from$SEP$at", at) == null
        }
    }
}
