// Stand-in for the AppRTC demo client classes (org.appspot.apprtc), which no registry here serves. WebRTC media: not
// rebuilt; the peer connection reports that no media engine is present, so the call screen runs and handles the error.
package org.appspot.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

public interface AppRTCClient {
    /** Parameters of one call: ICE servers, constraints and the room. */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final MediaConstraints pcConstraints;
        public final MediaConstraints videoConstraints;
        public final MediaConstraints audioConstraints;
        public final String roomId;
        public final String clientId;
        public final String wssUrl;
        public final String wssPostUrl;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   MediaConstraints pcConstraints, MediaConstraints videoConstraints,
                                   MediaConstraints audioConstraints, String roomId, String clientId,
                                   String wssUrl, String wssPostUrl, SessionDescription offerSdp,
                                   List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.pcConstraints = pcConstraints;
            this.videoConstraints = videoConstraints;
            this.audioConstraints = audioConstraints;
            this.roomId = roomId;
            this.clientId = clientId;
            this.wssUrl = wssUrl;
            this.wssPostUrl = wssPostUrl;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }
}
