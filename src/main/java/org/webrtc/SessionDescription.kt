/*
 * Pairs an immutable session description string with its negotiation type.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK,
    }
}
