/*
 * Models four signaling message kinds; because the interface is sealed, a when over SignalMessage
 * can handle every case without an else branch.
 */
package app.dorvavio.android.transport

/** Sealed set of signaling messages. */
sealed interface SignalMessage {
    data class Hello(val pubkey: String) : SignalMessage

    data class Offer(val sdp: String) : SignalMessage

    data class Answer(val sdp: String) : SignalMessage

    data class Candidate(
        val sdp: String,
        val mLineIndex: Int,
        val mid: String,
    ) : SignalMessage
}
