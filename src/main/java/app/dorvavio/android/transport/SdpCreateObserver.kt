/*
 * Turns WebRTC's callback-based SDP creation into a suspending result. Success resumes the waiting
 * coroutine with the created description, and failure resumes it with an exception. Each instance
 * holds one continuation, so it should serve only one create call.
 */
package app.dorvavio.android.transport

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Bridges a single-shot SDP create callback into a coroutine. */
private class SdpCreateObserver(private val cont: CancellableContinuation<SessionDescription>) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) { cont.resume(desc) }
    /**
     * The library's error text may be null; either way the caller sees a thrown Exception.
     */
    override fun onCreateFailure(e: String?) { cont.resumeWithException(Exception("sdp create failed: $e")) }
    /**
     * Set callbacks do nothing here, so this observer suits only create calls.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String?) {}
}
