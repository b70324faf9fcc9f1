package org.webrtc

// No counterpart in webrtc-java: PeerConnection ignores the constraints
class MediaConstraints {
    /**
     * A plain list, so order and repeated keys stay as added.
     */
    val optional: MutableList<KeyValuePair> = mutableListOf()

    class KeyValuePair(@JvmField val key: String, @JvmField val value: String)
}
