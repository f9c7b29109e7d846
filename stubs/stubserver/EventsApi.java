// Part of the REST server stand-in (see RestServer): events (events*, dict/dict, review*).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.newestFirst;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;
import static stubserver.RestServer.page;

final class EventsApi {
    private static final String[] ANSWERS = {"join", "pending", "reject", "sign"};
    private final RestServer s;

    private EventsApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        EventsApi a = new EventsApi(s);
        // GET lists, POST creates
        s.on("/api2/events", c -> "POST".equals(c.method) ? a.save(c, null) : a.list(c));
        s.on("/api2/events/*", c -> {
            Map<String, Object> e = s.table(c, "events").get(c.pathId);
            if ("covers".equals(c.pathId)) return ok("JMEventCovers", a.covers(c));
            if (e == null || !a.canSee(c, e)) return error(33010, "no such event");
            if ("DELETE".equals(c.method)) {
                if (!c.uid.equals(e.get("_creator"))) return error(RestServer.ERR_DENIED, "not yours");
                s.table(c, "events").remove(e.get("id"));
                return ok("JMEvent", a.render(c, e));
            }
            if ("POST".equals(c.method)) {
                if (!c.uid.equals(e.get("_creator"))) return error(RestServer.ERR_DENIED, "not yours");
                if (c.has("del_flag")) {
                    e.put("status", 4); // 4 is cancelled for the app
                    e.put("del_reason", c.get("del_reason", ""));
                    return ok("JMEvent", a.render(c, e));
                }
                return a.save(c, e);
            }
            return ok("JMEvent", a.render(c, e));
        });
        s.on("/api2/events/members/*", c -> {
            Map<String, Object> e = s.table(c, "events").get(c.pathId);
            if (e == null || !a.canSee(c, e)) return error(33010, "no such event");
            String type = c.get("type", "join");
            // the attendance lists ask for joined / pending / rejected
            if ("GET".equals(c.method)) return page(ok(), "JMUsers", a.users(a.answers(e, "joined".equals(type) ? "join" : "rejected".equals(type) ? "reject" : type)), c);
            if ("sign".equals(type)) {
                if (!a.answers(e, "join").contains(c.uid)) return error(RestServer.ERR_DENIED, "not joined");
                if (!a.answers(e, "sign").contains(c.uid)) a.answers(e, "sign").add(c.uid);
                return ok("JMEvent", a.render(c, e));
            }
            if ("join".equals(type)) {
                int limit = ((Number) e.get("num_limit")).intValue();
                if (limit > 0 && a.answers(e, "join").size() >= limit && !a.answers(e, "join").contains(c.uid)) return error(33011, "event is full");
                int end = ((Number) e.get("apply_end_at")).intValue();
                if (end > 0 && end < now()) return error(33012, "applying has ended");
            }
            for (String t : ANSWERS) if (!"sign".equals(t)) a.answers(e, t).remove(c.uid);
            a.answers(e, type).add(c.uid);
            return ok("JMEvent", a.render(c, e));
        });
        s.on("/api2/events/covers", c -> ok("JMEventCovers", a.covers(c)));
        s.on("/api2/events/invite/*", c -> {
            Map<String, Object> e = s.table(c, "events").get(c.pathId);
            if (e == null) return error(33010, "no such event");
            for (String uid : RestServer.list(c, "users")) if (s.users.containsKey(uid)) {
                if (!a.invited(e).contains(uid)) a.invited(e).add(uid);
                s.send((String) s.users.get(uid).get("email"), "Invitation: " + e.get("name"));
            }
            return ok();
        });
        s.on("/api2/events/remind/*", c -> {
            Map<String, Object> e = s.table(c, "events").get(c.pathId);
            if (e == null) return error(33010, "no such event");
            for (String uid : a.answers(e, c.get("type", "join"))) s.send((String) s.users.get(uid).get("email"), "Reminder: " + e.get("name"));
            return ok();
        });
        s.on("/api2/dict/dict", c -> {
            List<String> r = new ArrayList<>();
            for (Map<String, Object> e : s.table(c, "events").values()) {
                String v = String.valueOf(e.get("event".equals(c.get("type")) || !c.has("type") ? "type" : "category"));
                if (!v.isEmpty() && !"null".equals(v) && !r.contains(v)) r.add(v);
            }
            return ok("JMDict", r);
        });
        // reviews of an object (oid, otype)
        s.on("/api2/review", c -> {
            if ("GET".equals(c.method)) {
                return page(ok(), "JMReviews", a.reviews(c, filter(newestFirst(s.table(c, "reviews").values()),
                        r -> c.get("oid", "").equals(r.get("oid")))), c);
            }
            for (Map<String, Object> r : s.table(c, "reviews").values())
                if (c.get("oid", "").equals(r.get("oid")) && c.uid.equals(r.get("_uid"))) return error(RestServer.ERR_BAD_PARAM, "already reviewed");
            Map<String, Object> r = s.insert(c, "reviews", "rv", m("oid", c.get("oid"), "otype", c.get("otype"), "content", c.get("content", ""),
                    "rate", c.num("rate", 0), "created_at", now(), "_uid", c.uid));
            return ok("JMReview", a.reviews(c, java.util.Collections.singletonList(r)).get(0));
        });
        s.on("/api2/review/user", c -> {
            for (Map<String, Object> r : s.table(c, "reviews").values())
                if (c.get("oid", "").equals(r.get("oid")) && c.uid.equals(r.get("_uid"))) return ok("JMReview", a.reviews(c, java.util.Collections.singletonList(r)).get(0));
            return ok("JMReview", null);
        });
        s.on("/api2/review/*", c -> {
            Map<String, Object> r = s.table(c, "reviews").get(c.pathId);
            if (r == null || !c.uid.equals(r.get("_uid"))) return error(RestServer.ERR_NOT_FOUND, "no such review");
            if (c.p.containsKey("content")) r.put("content", c.get("content"));
            if (c.has("rate")) r.put("rate", c.num("rate", 0));
            return ok("JMReview", a.reviews(c, java.util.Collections.singletonList(r)).get(0));
        });
    }

    @SuppressWarnings("unchecked")
    private List<String> answers(Map<String, Object> e, String type) {
        return (List<String>) e.computeIfAbsent("_" + type, k -> new ArrayList<String>());
    }

    @SuppressWarnings("unchecked")
    private List<String> invited(Map<String, Object> e) {
        return (List<String>) e.computeIfAbsent("_invited", k -> new ArrayList<String>());
    }

    private boolean canSee(RestServer.Call c, Map<String, Object> e) {
        if (!"custom".equals(e.get("share_type")) || c.uid.equals(e.get("_creator")) || invited(e).contains(c.uid)) return true;
        for (Object o : (List<?>) e.get("share_scope")) if (c.uid.equals(((Map<?, ?>) o).get("id"))) return true;
        return false;
    }

    private List<Object> users(List<String> ids) {
        List<Object> r = new ArrayList<>();
        for (String id : ids) if (s.users.containsKey(id)) r.add(s.user(id));
        return r;
    }

    private Map<String, Object> render(RestServer.Call c, Map<String, Object> e) {
        Map<String, Object> r = SnsApi.visibleFields(e);
        r.put("creator", s.user((String) e.get("_creator")));
        for (String t : ANSWERS) {
            r.put(t + "_users", users(answers(e, t)));
            r.put(t + "_num", answers(e, t).size());
        }
        int limit = ((Number) e.get("num_limit")).intValue();
        r.putAll(m("status", status(e), "is_join", answers(e, "join").contains(c.uid) ? 1 : answers(e, "reject").contains(c.uid) ? 2
                        : answers(e, "pending").contains(c.uid) ? 3 : 0, "is_sign", answers(e, "sign").contains(c.uid) ? 1 : 0,
                "role", c.uid.equals(e.get("_creator")) ? 1 : 0, "surplus_num", limit > 0 ? Math.max(0, limit - answers(e, "join").size()) : 0,
                "rate", rate(c, (String) e.get("id")), "notice_flag", SnsApi.blacklisted(s, c, (String) e.get("id"), "events") == null ? 1 : 0));
        return r;
    }

    /** As the app reads it: 4 once cancelled, else 1 before start_at, 2 until end_at, 3 after. */
    private static int status(Map<String, Object> e) {
        if (((Number) e.get("status")).intValue() == 4) return 4;
        int now = now();
        return now < ((Number) e.getOrDefault("start_at", 0)).intValue() ? 1 : now < ((Number) e.getOrDefault("end_at", 0)).intValue() ? 2 : 3;
    }

    private float rate(RestServer.Call c, String id) {
        List<Map<String, Object>> rs = filter(s.table(c, "reviews").values(), r -> id.equals(r.get("oid")));
        float sum = 0;
        for (Map<String, Object> r : rs) sum += ((Number) r.get("rate")).floatValue();
        return rs.isEmpty() ? 0 : sum / rs.size();
    }

    /** Type 1: events I made; 2: events I joined; else all I may see. s and category filter. Grouped by status, running first. */
    private Map<String, Object> list(RestServer.Call c) {
        int type = c.num("type", 0);
        String q = c.get("s", "").toLowerCase();
        String cat = c.get("category", "");
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> e : filter(newestFirst(s.table(c, "events").values()), e -> canSee(c, e))) {
            if (type == 1 && !c.uid.equals(e.get("_creator"))) continue;
            if (type == 2 && !answers(e, "join").contains(c.uid)) continue;
            if (!q.isEmpty() && !String.valueOf(e.get("name")).toLowerCase().contains(q)) continue;
            if (!cat.isEmpty() && !cat.equals(e.get("category"))) continue;
            r.add(render(c, e));
        }
        r.sort(java.util.Comparator.comparingInt(x -> (int) x.get("status") == 2 ? 0 : (int) x.get("status")));
        return page(ok(), "JMEvents", r, c);
    }

    private static final String[] TEXT = {"name", "type", "category", "share_type", "logo", "agenda", "description", "tags"};
    private static final String[] NUMS = {"start_at", "end_at", "apply_end_at", "num_limit", "invite_flag", "join_flag", "attend_flag", "sign_flag"};

    private Map<String, Object> save(RestServer.Call c, Map<String, Object> e) {
        if (e == null) {
            if (!c.has("name")) return error(RestServer.ERR_BAD_PARAM, "no name");
            e = s.insert(c, "events", "e", m("status", 1, "created_at", now(), "_creator", c.uid, "share_scope", new ArrayList<>(),
                    "attachments", new ArrayList<>(), "admins", new ArrayList<>(), "remind", new ArrayList<>(), "num_limit", 0, "apply_end_at", 0));
        }
        for (String k : TEXT) if (c.p.containsKey(k)) e.put(k, c.get(k));
        for (String k : NUMS) if (c.has(k)) e.put(k, c.num(k, 0));
        if (c.has("address")) e.put("address", c.get("address").startsWith("{") ? s.gson.fromJson(c.get("address"), Map.class) : m("name", c.get("address")));
        if (c.has("share_scope")) e.put("share_scope", s.objs(c, "share_scope"));
        if (c.has("admins")) e.put("admins", users(RestServer.list(c, "admins")));
        if (c.has("remind") && c.get("remind").startsWith("[")) e.put("remind", s.gson.fromJson(c.get("remind"), List.class));
        @SuppressWarnings("unchecked") List<Object> atts = new ArrayList<>((List<Object>) e.get("attachments"));
        for (RestServer.Upload u : c.files) {
            Map<String, Object> f = s.saveUpload(c, u);
            if ("pic[]".equals(u.field) && !c.has("logo")) e.put("logo", f.get("url"));
            else atts.add(f);
        }
        e.put("attachments", atts);
        e.put("updated_at", now());
        return ok("JMEvent", render(c, e));
    }

    private List<String> covers(RestServer.Call c) {
        List<String> r = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            String p = "/public/event/cover" + i + ".png";
            s.blobs.computeIfAbsent(p, k -> new RestServer.Blob("cover.png", "image/png", RestServer.png(k)));
            r.add(p);
        }
        return r;
    }

    private List<Map<String, Object>> reviews(RestServer.Call c, List<Map<String, Object>> rs) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> x : rs) {
            Map<String, Object> v = new LinkedHashMap<>(SnsApi.visibleFields(x));
            v.put("user", s.user((String) x.get("_uid")));
            r.add(v);
        }
        return r;
    }
}
