/*
 * Turns WebRTC's callback-based setting of an SDP description into a suspending call. Success
 * resumes the coroutine with Unit, and failure makes it throw. Each instance holds one
 * continuation.
 */
package app.dorvavio.android.transport

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Bridges a single-shot SDP set callback into a coroutine. */
private class SdpSetObserver(private val cont: CancellableContinuation<Unit>) : SdpObserver {
    override fun onSetSuccess() { cont.resume(Unit) }
    /**
     * A null error string still yields an exception, with "null" in its message.
     */
    override fun onSetFailure(e: String?) { cont.resumeWithException(Exception("sdp set failed: $e")) }
    /**
     * Create callbacks do nothing here, so use this only for set calls.
     */
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onCreateFailure(e: String?) {}
}
