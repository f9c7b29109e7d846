// Stand-in for the WebRTC library (org.webrtc), which no registry here serves. Media engine: not rebuilt;
// only the members the app calls, holding their values so the call screens run without a camera or network media.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}

