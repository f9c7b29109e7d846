// Stand-in for the WebRTC library (org.webrtc), which no registry here serves. Media engine: not rebuilt;
// only the members the app calls, holding their values so the call screens run without a camera or network media.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
