package app.dorvavio.android.transport

import org.webrtc.DataChannel

/** Hands a data channel announced by the peer to the client. */
private object AttachDataChannel {
    operator fun invoke(client: WebRtcClient, dc: DataChannel) {
        client.attach(dc)
    }
}
