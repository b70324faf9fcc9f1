package app.dorvavio.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Have-based sync between two peers of a garden: each tells the other what it holds (membership
 * envelopes always, others from a window), then pushes what the other lacks.
 */
object Sync {
    /** How far back a have reaches for ordinary envelopes. */
    private const val WINDOW_MILLIS = 30L * 24 * 3_600_000L

    /** Ids per have frame, so each data-channel message stays small. */
    private const val CHUNK = 400

    /** One envelope I hold. */
    data class Held(val messageID: String, val sentAtMillis: Long, val membership: Boolean)

    /** The ids in [held] the peer lacks ([peerIDs], since [peerSince]): membership first, then oldest first. */
    fun toPush(held: List<Held>, peerSince: Long, peerIDs: Set<String>, nowMillis: Long): List<String> =
        ordered(held.filter { it.messageID !in peerIDs && (it.membership || it.sentAtMillis >= peerSince) })

    /** My have, in frames of at most [CHUNK] ids; always at least one, the last one [HaveFrame.done]. */
    fun haveFrames(gardenID: String, held: List<Held>, nowMillis: Long): List<HaveFrame> {
        val since = nowMillis - WINDOW_MILLIS
        val chunks = held.filter { it.membership || it.sentAtMillis >= since }.map { it.messageID }.chunked(CHUNK)
            .ifEmpty { listOf(emptyList()) }
        return chunks.mapIndexed { i, ids -> HaveFrame(gardenID, since, ids, i == chunks.lastIndex) }
    }

    /** Everything I hold, for a peer that never sent a have, in push order. */
    fun legacyReplay(held: List<Held>): List<String> = ordered(held)

    private fun ordered(held: List<Held>): List<String> =
        held.sortedWith(compareBy<Held>({ !it.membership }, { it.sentAtMillis }, { it.messageID })).map { it.messageID }
}

/** A peer's have: it holds [ids] (membership of all time, the rest since [since]); [done] on its last frame. */
@Serializable
data class HaveFrame(val gardenID: String, val since: Long, val ids: List<String>, val done: Boolean) {
    @SerialName("frame")
    private val frame: String = "have"

    fun encoded(): String = dorvavioWireJson.encodeToString(serializer(), this)
}

/** Control frames on a peer link: JSON with a top-level `frame` key, which no envelope has. */
object LinkFrames {
    /** The control frame in [raw], or null when [raw] is no control frame (an envelope, say). */
    fun parse(raw: String): Parsed? {
        val obj = runCatching { dorvavioWireJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        val frame = obj["frame"] ?: return null
        if (runCatching { frame.jsonPrimitive.content }.getOrNull() != "have") return Parsed.Unknown
        return runCatching { Parsed.Have(dorvavioWireJson.decodeFromString(HaveFrame.serializer(), raw)) }
            .getOrDefault(Parsed.Unknown)
    }

    sealed class Parsed {
        data class Have(val frame: HaveFrame) : Parsed()

        /** Someone else's control frame: dropped, never relayed. */
        data object Unknown : Parsed()
    }
}

/** Who links to whom: each peer to its neighbours on the ring of the garden's keys in order. */
object Ring {
    /** [me]'s neighbours among [roster] (which leaves [me] out): its predecessor and successor. */
    fun neighbors(me: String, roster: List<String>): List<String> {
        val ring = (roster + me).distinct().sorted()
        if (ring.size < 2) return emptyList()
        val i = ring.indexOf(me)
        return listOf(ring[(i + ring.size - 1) % ring.size], ring[(i + 1) % ring.size]).distinct()
    }
}
