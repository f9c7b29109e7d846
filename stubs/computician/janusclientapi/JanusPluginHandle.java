// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach, the videocall plugin's register,
// call, accept and hangup are answered between the users registered in this process, and so are the videoroom plugin's
// publisher and listener joins and a publisher's leaving (signalling only: offers and answers carry no media lines; each
// media step reports that no media engine is present), so the call screens run.
package computician.janusclientapi;

import org.json.JSONObject;

import java.math.BigInteger;

/** A handle on a plugin of a gateway session: register, call, accept and hangup are answered as the videocall plugin does,
 *  a publisher's or a listener's join as the videoroom plugin does. */
public class JanusPluginHandle {
    static final String NO_MEDIA = "WebRTC media engine not available (stand-in)";
    private static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"; // a session with no media
    private static final java.util.Map<String, JanusPluginHandle> registered = new java.util.concurrent.ConcurrentHashMap<>();
    /** videoroom: room number -> its publishers, in join order */
    private static final java.util.Map<Long, java.util.List<JanusPluginHandle>> rooms = new java.util.concurrent.ConcurrentHashMap<>();

    public final BigInteger id;
    private final IJanusPluginCallbacks callbacks;
    private boolean released = false;
    private String username;
    private JanusPluginHandle peer;
    private JSONObject answer;
    private long room;
    private String display;

    JanusPluginHandle(BigInteger id, IJanusPluginCallbacks callbacks) {
        this.id = id;
        this.callbacks = callbacks;
    }

    public void sendMessage(PluginHandleSendMessageCallbacks message) {
        if (released) {
            return;
        }
        JSONObject body = message.message.optJSONObject("message");
        String request = body == null ? "" : body.optString("request");
        JSONObject jsep = message.message.optJSONObject("jsep");
        try {
            if ("register".equals(request)) {
                username = body.optString("username");
                registered.put(username, this);
                event(new JSONObject().put("event", "registered").put("username", username), null);
            } else if ("call".equals(request)) {
                JanusPluginHandle callee = registered.get(body.optString("username"));
                if (callee == null) {
                    callbacks.onPluginData(new JSONObject().put("error_code", 478)
                            .put("error", "Username '" + body.optString("username") + "' doesn't exist"), null);
                    return;
                }
                peer = callee;
                callee.peer = this;
                event(new JSONObject().put("event", "calling"), null);
                callee.event(new JSONObject().put("event", "incomingcall").put("username", username), jsep);
            } else if ("accept".equals(request) && peer != null) {
                event(new JSONObject().put("event", "accepted"), null);
                peer.event(new JSONObject().put("event", "accepted").put("username", username), jsep);
            } else if ("join".equals(request) && "publisher".equals(body.optString("ptype"))) {
                room = body.optLong("room");
                display = body.optString("display");
                java.util.List<JanusPluginHandle> in = rooms.computeIfAbsent(room, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
                org.json.JSONArray publishers = new org.json.JSONArray();
                for (JanusPluginHandle p : in) {
                    publishers.put(p.publisher());
                }
                in.add(this);
                deliver(new JSONObject().put("videoroom", "joined").put("room", room).put("id", id).put("publishers", publishers), null);
                for (JanusPluginHandle p : in) {
                    if (p != this) {
                        p.deliver(new JSONObject().put("videoroom", "event").put("room", room)
                                .put("publishers", new org.json.JSONArray().put(publisher())), null);
                    }
                }
            } else if ("join".equals(request) && "listener".equals(body.optString("ptype"))) {
                JanusPluginHandle feed = null;
                for (JanusPluginHandle p : rooms.getOrDefault(body.optLong("room"), java.util.Collections.<JanusPluginHandle>emptyList())) {
                    if (p.id.toString().equals(body.optString("feed"))) {
                        feed = p;
                    }
                }
                if (feed == null) {
                    deliver(new JSONObject().put("videoroom", "event").put("error_code", 428).put("error", "No such feed (" + body.optString("feed") + ")"), null);
                    return;
                }
                deliver(new JSONObject().put("videoroom", "attached").put("room", feed.room).put("id", feed.id).put("display", feed.display),
                        new JSONObject().put("type", "offer").put("sdp", SDP));
            } else if ("hangup".equals(request)) {
                JanusPluginHandle other = peer;
                peer = null;
                event(new JSONObject().put("event", "hangup").put("username", username).put("reason", "Explicit hangup"), null);
                if (other != null) {
                    other.peer = null;
                    other.event(new JSONObject().put("event", "hangup").put("username", username).put("reason", "Remote hangup"), null);
                }
            } else {
                callbacks.onCallbackError(NO_MEDIA);
            }
        } catch (org.json.JSONException e) {
            callbacks.onCallbackError(e.toString());
        }
    }

    private void event(JSONObject result, JSONObject jsep) throws org.json.JSONException {
        deliver(new JSONObject().put("videocall", "event").put("result", result), jsep);
    }

    private void deliver(JSONObject data, JSONObject jsep) {
        if (!released) {
            callbacks.onPluginData(data, jsep);
        }
    }

    private JSONObject publisher() throws org.json.JSONException {
        return new JSONObject().put("id", id).put("display", display);
    }

    /** The offer and the answer are session descriptions without media. */
    public void createOffer(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        try {
            webrtcCallbacks.onSuccess(new JSONObject().put("type", "offer").put("sdp", SDP));
        } catch (org.json.JSONException e) {
            webrtcCallbacks.onCallbackError(e.toString());
        }
    }

    public void createAnswer(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        try {
            answer = new JSONObject().put("type", "answer").put("sdp", SDP);
            webrtcCallbacks.onSuccess(answer);
        } catch (org.json.JSONException e) {
            webrtcCallbacks.onCallbackError(e.toString());
        }
    }

    public void handleRemoteJsep(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        webrtcCallbacks.onCallbackError(NO_MEDIA);
    }

    public void openLocalStream(boolean audioOnly, boolean videoOnly, JanusMediaConstraints constraints) {
        callbacks.onCallbackError(NO_MEDIA);
    }

    /** The answer createAnswer made, for the accept request. */
    public JSONObject getAnswerJsep() {
        return answer;
    }

    public void switchCamera(JanusMediaConstraints constraints) {
    }

    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    public void realseVideo() {
    }

    /** A publisher leaves its room: the others get "leaving" with its id. */
    public void release() {
        released = true;
        if (username != null) {
            registered.remove(username, this);
        }
        java.util.List<JanusPluginHandle> in = rooms.get(room);
        if (in != null && in.remove(this)) {
            for (JanusPluginHandle p : in) {
                try {
                    p.deliver(new JSONObject().put("videoroom", "event").put("room", room).put("leaving", id), null);
                } catch (org.json.JSONException e) {
                    p.callbacks.onCallbackError(e.toString());
                }
            }
        }
    }

    public void detach() {
        release();
        callbacks.onDetached();
    }
}
