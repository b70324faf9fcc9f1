/*
 * Callbacks reporting success or failure of creating and setting session descriptions.
 */
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onCreateFailure(error: String?)
    fun onSetSuccess()
    fun onSetFailure(error: String?)
}
