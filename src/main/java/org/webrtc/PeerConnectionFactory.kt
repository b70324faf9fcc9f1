/*
 * Adapts a factory API in the org.webrtc style onto the dev.onvoid.webrtc library. create() builds
 * the native factory, and createPeerConnection turns the wrapper configuration into a native
 * RTCConfiguration. It then bridges native observer callbacks so they reach the caller's observer
 * as wrapper types.
 */
package org.webrtc

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceTransportPolicy
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioLayer

class PeerConnectionFactory(internal val native: dev.onvoid.webrtc.PeerConnectionFactory) {

    companion object {
        fun create(): PeerConnectionFactory {
            // Uses the dummy audio layer instead of a platform audio device.
            return PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory(AudioDeviceModule(AudioLayer.kDummyAudio)))
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val rtcConfig = RTCConfiguration().apply {
            iceServers = config.iceServers.map { it.native }
            // Only RELAY selects the relay policy; every other value falls back to ALL.
            iceTransportPolicy = if (config.iceTransportsType == PeerConnection.IceTransportsType.RELAY) {
                RTCIceTransportPolicy.RELAY
            } else {
                RTCIceTransportPolicy.ALL
            }
        }

        // Forwards native callbacks to the wrapper observer
        val bridge = object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                // Repacks the native candidate as (sdpMid, sdpMLineIndex, sdp).
                observer.onIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
            }

            override fun onIceConnectionChange(state: RTCIceConnectionState) {
                // valueOf matches by constant name, so each native state needs a wrapper constant
                // with the exact same name; a missing one throws IllegalArgumentException inside
                // this callback. The two handlers below work the same way.
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name))
            }

            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name))
            }

            override fun onSignalingChange(state: RTCSignalingState) {
                observer.onSignalingChange(PeerConnection.SignalingState.valueOf(state.name))
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                observer.onIceConnectionReceivingChange(receiving)
            }

            override fun onDataChannel(dataChannel: RTCDataChannel) {
                // Each incoming native channel gets a new wrapper.
                observer.onDataChannel(DataChannel(dataChannel))
            }

            override fun onRenegotiationNeeded() {
                observer.onRenegotiationNeeded()
            }
        }

        // A null native connection comes back as null rather than throwing.
        return native.createPeerConnection(rtcConfig, bridge)?.let { PeerConnection(it) }
    }
}
