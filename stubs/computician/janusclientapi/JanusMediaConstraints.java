// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations are answered, with
// no media (each media step reports that no media engine is present), so the call screens and their signalling run.
package computician.janusclientapi;

public class JanusMediaConstraints {
    public enum Camera { front, back }

    private boolean sendAudio = true;
    private boolean recvAudio = true;
    private boolean sendVideo = true;
    private boolean recvVideo = true;
    private Camera camera = Camera.front;

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public void setRecvAudio(boolean recvAudio) {
        this.recvAudio = recvAudio;
    }

    public void setSendVideo(boolean sendVideo) {
        this.sendVideo = sendVideo;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }
}
