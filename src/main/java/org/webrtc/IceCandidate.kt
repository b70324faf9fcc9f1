/*
 * Holds one ICE candidate: its media id, m-line index and SDP line.
 */
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
