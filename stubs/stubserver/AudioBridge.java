// Part of the REST server stand-in (see RestServer): the media server's Janus REST interface at JMConfig.jac (/janus,
// /janus/<session>, /janus/<session>/<handle>) with the audio bridge plugin that group voice calls join: sessions, their
// plugin handles, who is in each room the media gateway hands out (MoreApi, janus/gateway), and the events each session
// fetches by long poll (GET /janus/<session>). Signalling only: no audio is mixed and an offer gets no answer.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.RestServer.m;

final class AudioBridge {
    static final String PLUGIN = "janus.plugin.audiobridge";
    /** How long a poll waits for an event before it is answered with a keepalive. */
    private static final long POLL_MS = 10000;
    /** The media server's session timeout (ms): a session not heard from this long ends as destroy ends it. */
    private static final String TIMEOUT = "janus.session_timeout";

    private final RestServer s;
    /** the media gateway's rooms: "chat room id|kind" -> room number */
    private final Map<String, Long> rooms;
    private long lastId = 7000;
    /** session id -> its events not yet polled */
    private final Map<Long, List<Map<String, Object>>> sessions = new HashMap<>();
    /** session id -> when it was last heard from (Long.MAX_VALUE while a poll of it waits) */
    private final Map<Long, Long> seen = new HashMap<>();
    /** handle id -> its session id */
    private final Map<Long, Long> handles = new HashMap<>();
    /** handle id (the participant's id) -> {room, display} of those who joined a room, in join order */
    private final Map<Long, Object[]> joined = new LinkedHashMap<>();

    AudioBridge(RestServer s, Map<String, Long> rooms) {
        this.s = s;
        this.rooms = rooms;
    }

    /** One request of the REST interface; runs under the server's lock, which a poll gives up while it waits. */
    Map<String, Object> handle(RestServer.Call c) {
        String[] p = c.path.split("/"); // "", "janus", session, handle
        Long sid = p.length > 2 ? number(p[2]) : null;
        Long hid = p.length > 3 ? number(p[3]) : null;
        if (sessions.containsKey(sid)) seen.put(sid, System.currentTimeMillis());
        expire();
        if ("GET".equals(c.method)) return sid == null ? error(null, null, 457, "Unhandled request") : poll(sid);
        JsonObject req = new JsonParser().parse(c.get("body", "{}")).getAsJsonObject();
        String janus = text(req, "janus"), t = text(req, "transaction");
        if (sid == null) {
            if (!"create".equals(janus)) return error(null, t, 457, "Unhandled request '" + janus + "' at this path");
            long id = ++lastId;
            sessions.put(id, new ArrayList<>());
            seen.put(id, System.currentTimeMillis());
            return m("janus", "success", "transaction", t, "data", m("id", id));
        }
        if (!sessions.containsKey(sid)) return error(sid, t, 458, "No such session " + sid);
        if (hid == null && "attach".equals(janus)) {
            if (!PLUGIN.equals(text(req, "plugin"))) return error(sid, t, 460, "No such plugin '" + text(req, "plugin") + "'");
            long id = ++lastId;
            handles.put(id, sid);
            return m("janus", "success", "session_id", sid, "transaction", t, "data", m("id", id));
        }
        if (hid == null && "destroy".equals(janus)) {
            end(sid);
            return m("janus", "success", "session_id", sid, "transaction", t);
        }
        if (hid == null) return error(sid, t, 457, "Unhandled request '" + janus + "' at this path");
        if (!sid.equals(handles.get(hid))) return error(sid, t, 459, "No such handle " + hid + " in session " + sid);
        if ("message".equals(janus)) message(sid, hid, t, req.getAsJsonObject("body"));
        else if (!"trickle".equals(janus)) return error(sid, t, 457, "Unhandled request '" + janus + "' at this path");
        return m("janus", "ack", "session_id", sid, "transaction", t);
    }

    /** A session ends: its handles leave their rooms and go, and its poll ends. */
    private void end(Long sid) {
        for (Long h : new ArrayList<>(handles.keySet())) {
            if (sid.equals(handles.get(h))) {
                leave(h);
                handles.remove(h);
            }
        }
        sessions.remove(sid);
        seen.remove(sid);
        s.notifyAll();
    }

    /** Ends, as destroy does, each session that has not polled nor sent a request for the session timeout (60 s). */
    private void expire() {
        long now = System.currentTimeMillis(), timeout = Long.getLong(TIMEOUT, 60000);
        for (Long sid : new ArrayList<>(sessions.keySet())) {
            if (now - seen.get(sid) > timeout) end(sid);
        }
    }

    /** The audio bridge's answer to a message comes as an event of the handle's session. */
    private void message(long sid, long hid, String t, JsonObject body) {
        String request = body == null ? "" : text(body, "request");
        if ("join".equals(request)) {
            long room = body.has("room") ? body.get("room").getAsLong() : 0;
            synchronized (rooms) {
                if (!rooms.containsValue(room)) {
                    event(sid, hid, t, m("audiobridge", "event", "error_code", 485, "error", "No such room (" + room + ")"));
                    return;
                }
            }
            if (joined.containsKey(hid)) {
                event(sid, hid, t, m("audiobridge", "event", "error_code", 491, "error", "Already in a room"));
                return;
            }
            List<Object> others = new ArrayList<>();
            for (Map.Entry<Long, Object[]> e : joined.entrySet()) {
                if (e.getValue()[0].equals(room)) others.add(participant(e.getKey()));
            }
            joined.put(hid, new Object[]{room, text(body, "display")});
            event(sid, hid, t, m("audiobridge", "joined", "room", room, "id", hid, "participants", others));
            List<Object> newcomer = new ArrayList<>();
            newcomer.add(participant(hid));
            others(hid, m("audiobridge", "event", "room", room, "participants", newcomer));
        } else if ("configure".equals(request) && joined.containsKey(hid)) {
            event(sid, hid, t, m("audiobridge", "event", "room", joined.get(hid)[0], "result", "ok"));
        } else {
            event(sid, hid, t, m("audiobridge", "event", "error_code", 499, "error", "Unhandled request '" + request + "'"));
        }
    }

    /** A participant leaves its room: the others get "leaving" with its id. */
    private void leave(long hid) {
        if (joined.containsKey(hid)) {
            Object room = joined.get(hid)[0];
            others(hid, m("audiobridge", "event", "room", room, "leaving", hid));
            joined.remove(hid);
        }
    }

    private Map<String, Object> participant(long hid) {
        return m("id", hid, "display", joined.get(hid)[1]);
    }

    /** An event for everyone else in the room of a participant. */
    private void others(long hid, Map<String, Object> data) {
        for (Map.Entry<Long, Object[]> e : joined.entrySet()) {
            if (e.getKey() != hid && e.getValue()[0].equals(joined.get(hid)[0])) event(handles.get(e.getKey()), e.getKey(), null, data);
        }
    }

    private void event(long sid, long hid, String t, Map<String, Object> data) {
        Map<String, Object> e = m("janus", "event", "session_id", sid, "sender", hid);
        if (t != null) e.put("transaction", t);
        e.put("plugindata", m("plugin", PLUGIN, "data", data));
        sessions.get(sid).add(e);
        s.notifyAll();
    }

    /** The next event of a session, waiting for one up to POLL_MS; a keepalive when none came. */
    private Map<String, Object> poll(long sid) {
        long until = System.currentTimeMillis() + POLL_MS;
        if (sessions.containsKey(sid)) seen.put(sid, Long.MAX_VALUE); // a waiting poll keeps its session
        try {
            while (sessions.containsKey(sid) && sessions.get(sid).isEmpty() && System.currentTimeMillis() < until) {
                s.wait(Math.max(1, until - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!sessions.containsKey(sid)) return error(sid, null, 458, "No such session " + sid);
        seen.put(sid, System.currentTimeMillis());
        return sessions.get(sid).isEmpty() ? m("janus", "keepalive") : sessions.get(sid).remove(0);
    }

    private static Map<String, Object> error(Long sid, String t, int code, String reason) {
        return m("janus", "error", "session_id", sid, "transaction", t, "error", m("code", code, "reason", reason));
    }

    private static Long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static String text(JsonObject o, String k) {
        JsonElement v = o.get(k);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }
}
