// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

public enum JanusSupportedPluginPackages { JANUS_VIDEO_ROOM, JANUS_VIDEO_CALL }
