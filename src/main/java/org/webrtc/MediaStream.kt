package org.webrtc

// Named by PeerConnection.Observer only; data channels carry no media
class MediaStream
