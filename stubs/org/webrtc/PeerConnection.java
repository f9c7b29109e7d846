// Stand-in for the WebRTC library (org.webrtc), which no registry here serves. Media engine: not rebuilt;
// only the members the app calls, holding their values so the call screens run without a camera or network media.
package org.webrtc;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}

