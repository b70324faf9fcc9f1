/*
 * Bridges a WebRtcClient into a PeerLink by launching two coroutines in the caller's scope and
 * returning without waiting for them. One copies every incoming message into the link's inbox
 * channel. The other turns each client connection state into a link state and drives the link's
 * logging, watchdog, handshake and reconnect hooks.
 */
package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts two pumps in the given scope: one forwards messages from [WebRtcClient]
 * to [PeerLink]'s inbox channel, the other forwards the connection lifecycle
 * into [PeerLink] state.
 */
internal class ClientPumps(
    private val client: WebRtcClient,
    private val link: PeerLink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // trySend does not suspend and its result is ignored, so a message the channel refuses is
        // not retried.
        scope.launch {
            client.incomingMessages.collect { value ->
                link.incomingCh.trySend(value)
            }
        }
        scope.launch {
            client.connectionStates.collect { value ->
                when (value) {
                    WebRtcClient.ClientState.CONNECTED -> {
                        // A CONNECTED report that arrives after the channel is already open leaves
                        // the state at CHANNEL_OPEN instead of downgrading it.
                        if (link.state != PeerLink.State.CHANNEL_OPEN) {
                            link.state = PeerLink.State.CONNECTED
                        }
                        link.log("ICE connected")
                    }
                    WebRtcClient.ClientState.CHANNEL_OPEN -> {
                        link.state = PeerLink.State.CHANNEL_OPEN
                        link.watchdogJob?.cancel()
                        link.log("data channel open")
                        // The state is set and the watchdog cancelled before the callback runs, so
                        // onChannelOpen sees CHANNEL_OPEN.
                        link.noteHandshakeSucceeded()
                        link.onChannelOpen?.invoke()
                    }
                    WebRtcClient.ClientState.CLOSED,
                    WebRtcClient.ClientState.DISCONNECTED,
                    -> {
                        link.state = PeerLink.State.IDLE
                        link.log("ICE closed/disconnected")
                        link.resetForReconnect()
                    }
                    WebRtcClient.ClientState.FAILED -> {
                        link.state = PeerLink.State.FAILED
                        link.log("ICE FAILED")
                        link.resetForReconnect()
                    }
                    WebRtcClient.ClientState.CONNECTING -> link.state = PeerLink.State.CONNECTING
                    WebRtcClient.ClientState.NEW -> {}
                }
            }
        }
    }
}
