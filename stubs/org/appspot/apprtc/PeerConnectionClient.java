// Stand-in for the AppRTC demo client classes (org.appspot.apprtc), which no registry here serves. WebRTC media: not
// rebuilt; the peer connection reports that no media engine is present, so the call screen runs and handles the error.
package org.appspot.apprtc;

import android.app.Activity;
import android.content.Context;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

public class PeerConnectionClient {
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);
    }

    public static final String NO_MEDIA_ENGINE = "WebRTC media engine not available (stand-in)";

    public Activity activity;
    private final boolean audioOnly;
    private PeerConnectionEvents events;
    private AppRTCClient.SignalingParameters signalingParameters;
    private SessionDescription remoteDescription;
    private boolean closed = false;

    public PeerConnectionClient(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void createPeerConnectionFactory(Context context, boolean videoCodecHwAcceleration,
                                            Object peerConnectionParameters, PeerConnectionEvents events) {
        this.events = events;
    }

    public void createPeerConnection(VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                     AppRTCClient.SignalingParameters signalingParameters, int videoWidth) {
        this.signalingParameters = signalingParameters;
    }

    /** No media engine: the offer fails and the caller is told so. */
    public void createOffer() {
        if (events != null && !closed) {
            events.onPeerConnectionError(NO_MEDIA_ENGINE);
        }
    }

    public void setRemoteDescription(SessionDescription sdp) {
        remoteDescription = sdp;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (events != null) {
            events.onPeerConnectionClosed();
        }
    }
}
