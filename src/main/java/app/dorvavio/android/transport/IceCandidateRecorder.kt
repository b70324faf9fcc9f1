package app.dorvavio.android.transport

import org.webrtc.IceCandidate

/**
 * Records each local ICE candidate and trickles it to the signaling peer as it gathers.
 */
private object IceCandidateRecorder {
    operator fun invoke(client: WebRtcClient, candidate: IceCandidate) {
        client.localCandidates.add(candidate)
        client.signaling?.sendCandidate(client.candidateTarget, candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)
    }
}
