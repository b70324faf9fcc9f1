/*
 * Wraps a native RTCDataChannel in the org.webrtc shape: each getter reads the native channel,
 * send forwards a rewrapped buffer, and registerObserver relays every native callback to a wrapper
 * Observer.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

class DataChannel(internal val native: RTCDataChannel) {

    class Init {
        var ordered: Boolean = true
        var negotiated: Boolean = false
    }

    // A received buffer is valid only during Observer.onMessage
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    fun label(): String = native.label

    /**
     * Maps the native state by its enum name, so these entries must keep the native names; valueOf
     * throws on a name with no match.
     */
    fun state(): State = State.valueOf(native.state.name)

    fun bufferedAmount(): Long = native.bufferedAmount

    fun send(buffer: Buffer) {
        native.send(RTCDataChannelBuffer(buffer.data, buffer.binary))
    }

    fun registerObserver(observer: Observer) {
        // Forwards native callbacks to the wrapper observer
        native.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) {
                observer.onBufferedAmountChange(previousAmount)
            }

            override fun onStateChange() {
                observer.onStateChange()
            }

            // Each message gets a new Buffer built over the native buffer's data and binary flag.
            override fun onMessage(buffer: RTCDataChannelBuffer) {
                observer.onMessage(Buffer(buffer.data, buffer.binary))
            }
        })
    }
}
