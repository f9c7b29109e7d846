// Part of the REST server stand-in (see RestServer): the activity stream (as/*), comments, topics and widgets.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.RestServer.cursor;
import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.newestFirst;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;
import static stubserver.RestServer.page;
import static stubserver.RestServer.status;

final class SnsApi {
    private static final Pattern TOPIC = Pattern.compile("#([^#\\s][^#]*)#");
    private final RestServer s;

    private SnsApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        SnsApi a = new SnsApi(s);
        s.on("/api2/as/post", a::post);
        s.on("/api2/as/timeline", c -> a.stream(c, p -> (!c.has("space") || c.get("space").equals(p.get("space")))
                && (!c.has("topic") || topics(p).contains(c.get("topic")))
                && (!c.has("feature") || a.score(c, p) >= c.num("feature", 0) || num(p, "sticky") == 1)));
        s.on("/api2/as/usertimeline", c -> a.stream(c, p -> c.get("uid", c.uid).equals(p.get("uid"))));
        s.on("/api2/as/attimeline", c -> a.stream(c, p -> a.mentions(p, c.uid)));
        s.on("/api2/as/pm", c -> a.stream(c, p -> "custom".equals(p.get("share")) && a.sharedUsersOnly(p)));
        s.on("/api2/as/favorites", c -> a.stream(c, p -> set(p, "_favs").contains(c.uid)));
        s.on("/api2/as/apptimeline", c -> a.stream(c, p -> appType(c.get("app_type", "")).equals(p.get("app_type"))
                && c.get("app_id", "").equals(p.get("app_id"))));
        s.on("/api2/as/recommends", c -> a.ranked(c, p -> a.score(c, p) > 0));
        s.on("/api2/as/discoverylist", c -> a.ranked(c, p -> !topics(p).isEmpty()));
        s.on("/api2/as/search", c -> {
            String q = c.get("s", "").toLowerCase();
            List<Map<String, Object>> hits = filter(a.visible(c), p -> String.valueOf(p.get("content")).toLowerCase().contains(q));
            return page(ok(), "JMActiveStreams", a.render(c, hits), c);
        });
        s.on("/api2/as/show", c -> {
            Map<String, Object> p = a.find(c, c.get("id"));
            if (p == null) {
                Map<String, Object> r = error(RestServer.ERR_DELETED, "deleted");
                r.put("error_code", String.valueOf(RestServer.ERR_DELETED));
                return r;
            }
            return ok("JMActiveStream", a.render(c, p));
        });
        s.on("/api2/as/like", c -> a.toggle(c, "_likes", !"0".equals(c.get("type", "1"))));
        s.on("/api2/as/favorite", c -> a.toggle(c, "_favs", true));
        s.on("/api2/as/unfavorite", c -> a.toggle(c, "_favs", false));
        s.on("/api2/as/sticky", c -> {
            Map<String, Object> p = a.find(c, c.get("id"));
            if (p == null) return error(RestServer.ERR_NOT_FOUND, "no such post");
            p.put("sticky", "1".equals(c.get("type")) ? 1 : 0);
            p.put("updated_at", now());
            return ok();
        });
        s.on("/api2/as/destroy", c -> {
            Map<String, Object> p = s.table(c, "posts").get(c.get("id"));
            if (p == null) return error(RestServer.ERR_DELETED, "deleted");
            if (!c.uid.equals(p.get("uid"))) return error(RestServer.ERR_DENIED, "not yours");
            s.table(c, "posts").remove(p.get("id"));
            s.table(c, "comments").values().removeIf(k -> p.get("id").equals(k.get("app_id")));
            return ok();
        });
        s.on("/api2/as/sharescope", c -> {
            Map<String, Object> p = a.find(c, c.get("id"));
            if (p == null) return error(RestServer.ERR_DELETED, "deleted");
            List<Object> users = new ArrayList<>(), objs = new ArrayList<>(), objUsers = new ArrayList<>();
            for (Map<String, Object> o : objsOf(p)) {
                if ("jw_n_user".equals(o.get("type"))) users.add(s.user((String) o.get("id")));
                else {
                    objs.add(o);
                    for (String uid : a.members(c, o)) objUsers.add(s.user(uid));
                }
            }
            return ok("share_users", users, "share_objs", objs, "share_objs_users", objUsers);
        });
        s.on("/api2/as/participants", c -> {
            Set<String> ids = new LinkedHashSet<>();
            for (Map<String, Object> p : a.visible(c)) if (c.get("key", "").equals(p.get("space"))) ids.add((String) p.get("uid"));
            List<Object> r = new ArrayList<>();
            for (String id : ids) r.add(s.contact(id));
            return ok("JMUsers", r);
        });
        s.on("/api2/as/space", c -> ok("JMSpace", a.space(c, c.get("space", ""))));
        s.on("/api2/as/spaces", c -> {
            List<Object> r = new ArrayList<>();
            for (String sp : a.spaces(c)) r.add(a.space(c, sp));
            return ok("JMSpaces", r);
        });
        s.on("/api2/as/spacedict", c -> ok("JMDictSpaces", new ArrayList<>(a.spaces(c))));
        s.on("/api2/as/favorcmt", c -> {
            Map<String, Object> k = s.table(c, "comments").get(c.get("id"));
            if (k == null) return error(RestServer.ERR_NOT_FOUND, "no such comment");
            if ("1".equals(c.get("type"))) set(k, "_favs").add(c.uid);
            else set(k, "_favs").remove(c.uid);
            return ok();
        });
        s.on("/api2/as/blacklist", c -> {
            // the app sends the same call to turn an object's notices off and back on: each call flips the caller's mark
            Map<String, Object> on = blacklisted(s, c, c.get("id", ""), c.get("type", ""));
            if (on != null) s.table(c, "blacklist").remove(on.get("id"));
            else s.insert(c, "blacklist", "bl", m("uid", c.uid, "oid", c.get("id"), "type", c.get("type", "")));
            return ok();
        });
        s.on("/api2/as/objects", c -> {
            String q = c.get("s", "").toLowerCase();
            List<Object> users = new ArrayList<>();
            for (String id : s.domainUsers(c)) if (String.valueOf(s.users.get(id).get("name")).toLowerCase().contains(q)) users.add(s.user(id));
            List<Object> groups = new ArrayList<>();
            for (Map<String, Object> g : s.table(c, "groups").values())
                if (String.valueOf(g.get("name")).toLowerCase().contains(q)) groups.add(ContactsApi.group(s, c, g));
            List<Object> tasks = new ArrayList<>();
            for (Map<String, Object> t : s.table(c, "tasks").values())
                if (num(t, "del_flag") == 0 && String.valueOf(t.get("name")).toLowerCase().contains(q) && (c.uid.equals(t.get("creator_id"))
                        || set(t, "_accepts").contains(c.uid) || set(t, "_watchers").contains(c.uid))) tasks.add(visibleFields(t));
            List<Object> depts = new ArrayList<>();
            for (Map<String, Object> d : s.table(c, "depts").values())
                if (String.valueOf(d.get("name")).toLowerCase().contains(q)) depts.add(m("id", d.get("id"), "name", d.get("name"), "logo", ""));
            return ok("JMObject", m("users", users, "groups", groups, "tasks", tasks, "depts", depts, "projects", new ArrayList<>()));
        });

        s.on("/api2/comments/show", c -> a.comments(c, c.get("id", "")));
        s.on("/api2/comments/filecomments", c -> a.comments(c, c.get("app_id", "")));
        s.on("/api2/comments/comment", a::comment);
        s.on("/api2/comments/destroy", c -> {
            Map<String, Object> k = s.table(c, "comments").get(c.get("id"));
            if (k == null) return error(RestServer.ERR_NOT_FOUND, "no such comment");
            Map<String, Object> p = s.table(c, "posts").get(k.get("app_id"));
            if (!c.uid.equals(k.get("uid")) && (p == null || !c.uid.equals(p.get("uid")))) return error(RestServer.ERR_DENIED, "not yours");
            s.table(c, "comments").remove(k.get("id"));
            return ok();
        });

        s.on("/api2/topic/list", c -> {
            Map<String, Integer> count = new TreeMap<>();
            Set<String> mine = new LinkedHashSet<>();
            for (Map<String, Object> p : a.visible(c)) {
                for (String t : topics(p)) {
                    count.merge(t, 1, Integer::sum);
                    if (c.uid.equals(p.get("uid"))) mine.add(t);
                }
            }
            List<String> hot = new ArrayList<>(count.keySet());
            hot.sort((x, y) -> count.get(y) - count.get(x));
            return ok("Topics", m("participate", mine, "hot", hot.subList(0, Math.min(10, hot.size())), "all", count.keySet()));
        });
        s.on("/api2/topic/info", c -> {
            String t = c.get("s", "");
            List<Map<String, Object>> ps = filter(a.visible(c), p -> topics(p).contains(t));
            Set<String> members = new LinkedHashSet<>();
            for (Map<String, Object> p : ps) members.add((String) p.get("uid"));
            List<Object> us = new ArrayList<>();
            for (String id : members) us.add(s.user(id));
            Object creator = ps.isEmpty() ? null : s.user((String) ps.get(ps.size() - 1).get("uid"));
            return ok("JMTopic", m("creator", creator, "members", us, "members_num", us.size(), "num", ps.size()));
        });
        s.on("/api2/widget/list", c -> page(ok(), "JMWidgetLists", new ArrayList<>(s.table(c, "widgets").values()), c));
    }

    // ---- posts ----

    private Map<String, Object> post(RestServer.Call c) {
        String content = c.get("content", "");
        String forward = c.get("forward_id");
        List<Object> files = new ArrayList<>();
        for (RestServer.Upload u : c.files) {
            Map<String, Object> f = s.saveUpload(c, u);
            f.put("is_tmp", 0);
            f.put("app_type", "jw_app_as");
            files.add(f);
        }
        if (c.has("file_id")) {
            Map<String, Object> f = s.table(c, "files").get(c.get("file_id"));
            if (f == null) return error(RestServer.ERR_FILE_MISSING, "no such file");
            files.add(visibleFields(f));
        }
        for (Object f : files) RestServer.dropDocumentPreview((Map<?, ?>) f);
        if (content.isEmpty() && files.isEmpty() && forward == null) return error(RestServer.ERR_BAD_PARAM, "empty post");
        if (forward != null && find(c, forward) == null) return error(RestServer.ERR_NOT_FOUND, "deleted");
        String share = c.get("share", "public");
        Map<String, Object> link = null;
        if (c.has("link")) link = m("url", m("id", s.newId("l"), "url", c.get("link")), "subject", c.get("link_subject", c.get("link")));
        Map<String, Object> p = s.insert(c, "posts", "as", m("uid", c.uid, "content", content,
                "share", "custom".equals(share) || "private".equals(share) ? share : "public",
                "share_objs", s.objs(c, "share_objs"), "files", files, "link", link,
                "created_at", now(), "updated_at", now(), "post_type", c.num("post_type", forward != null ? 2 : 0),
                "as_type", 0, "app_type", appType(c.get("app_type", "jw_app_as")), "app_id", c.get("app_id", ""),
                "forward_id", forward, "event_id", c.get("event_id"), "space", c.get("space"), "sticky", 0,
                "allow_download", c.num("allow_download", 1), "allow_share", c.num("allow_share", 1),
                "client", "android", "_likes", new LinkedHashSet<String>(), "_favs", new LinkedHashSet<String>()));
        return ok("JMActiveStream", render(c, p));
    }

    /** Adds a post made by the server side of another part (e.g. a group notice or a task dynamic). */
    static Map<String, Object> systemPost(RestServer s, RestServer.Call c, String appType, String appId, String content) {
        return s.insert(c, "posts", "as", m("uid", c.uid, "content", content, "share", "public",
                "share_objs", new ArrayList<>(), "files", new ArrayList<>(), "created_at", now(), "updated_at", now(),
                "post_type", 0, "as_type", 1, "app_type", appType, "app_id", appId, "sticky", 0, "client", "android",
                "_likes", new LinkedHashSet<String>(), "_favs", new LinkedHashSet<String>()));
    }

    private static String appType(String t) {
        return t.isEmpty() || t.startsWith("jw_app_") ? t : "jw_app_" + t;
    }

    private Map<String, Object> find(RestServer.Call c, String id) {
        Map<String, Object> p = id == null ? null : s.table(c, "posts").get(id);
        return p != null && canSee(c, p) ? p : null;
    }

    private List<Map<String, Object>> visible(RestServer.Call c) {
        return filter(newestFirst(s.table(c, "posts").values()), p -> canSee(c, p));
    }

    private boolean canSee(RestServer.Call c, Map<String, Object> p) {
        if (!"custom".equals(p.get("share")) && !"private".equals(p.get("share"))) return true;
        if (c.uid.equals(p.get("uid"))) return true;
        for (Map<String, Object> o : objsOf(p)) if (members(c, o).contains(c.uid)) return true;
        return false;
    }

    /** The users a share object stands for: a user, or the members of a group or department. */
    @SuppressWarnings("unchecked")
    private List<String> members(RestServer.Call c, Map<String, Object> o) {
        List<String> r = new ArrayList<>();
        String id = String.valueOf(o.get("id"));
        if ("jw_n_group".equals(o.get("type")) && s.table(c, "groups").containsKey(id)) {
            r.addAll((Set<String>) s.table(c, "groups").get(id).get("_members"));
        } else if ("jw_n_dept".equals(o.get("type"))) {
            for (String uid : s.domainUsers(c)) {
                for (Map<String, Object> d : (List<Map<String, Object>>) s.users.get(uid).get("depts")) if (id.equals(d.get("id"))) r.add(uid);
            }
        } else {
            r.add(id);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objsOf(Map<String, Object> p) {
        Object o = p.get("share_objs");
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    private boolean sharedUsersOnly(Map<String, Object> p) {
        for (Map<String, Object> o : objsOf(p)) if (!"jw_n_user".equals(o.get("type"))) return false;
        return !objsOf(p).isEmpty();
    }

    private boolean mentions(Map<String, Object> p, String uid) {
        String name = "@" + s.users.get(uid).get("name");
        if (String.valueOf(p.get("content")).contains(name)) return true;
        return false;
    }

    /** The caller's blacklist mark on an object (its notices are off), or null. */
    static Map<String, Object> blacklisted(RestServer s, RestServer.Call c, String oid, String type) {
        for (Map<String, Object> b : s.table(c, "blacklist").values())
            if (c.uid.equals(b.get("uid")) && oid.equals(b.get("oid")) && type.equals(b.get("type"))) return b;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Set<String> set(Map<String, Object> row, String key) {
        return (Set<String>) row.computeIfAbsent(key, k -> new LinkedHashSet<String>());
    }

    private static int num(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private int score(RestServer.Call c, Map<String, Object> p) {
        return set(p, "_likes").size() + set(p, "_favs").size() + commentsFor(c, String.valueOf(p.get("id"))).size();
    }

    private static List<String> topics(Map<String, Object> p) {
        return topics(String.valueOf(p.get("content")));
    }

    private static List<String> topics(String text) {
        List<String> r = new ArrayList<>();
        Matcher mt = TOPIC.matcher(text);
        while (mt.find()) r.add(mt.group(1).trim());
        return r;
    }

    private Set<String> spaces(RestServer.Call c) {
        Set<String> r = new LinkedHashSet<>();
        for (Map<String, Object> p : visible(c)) if (p.get("space") != null && !"".equals(p.get("space"))) r.add((String) p.get("space"));
        return r;
    }

    private Map<String, Object> space(RestServer.Call c, String sp) {
        List<Map<String, Object>> ps = filter(visible(c), p -> sp.equals(p.get("space")));
        Set<Object> people = new LinkedHashSet<>();
        for (Map<String, Object> p : ps) people.add(p.get("uid"));
        return m("space", sp, "participants_num", people.size(), "as_num", ps.size());
    }

    /** Visible posts that pass keep, sticky ones first, paged by max_id. */
    private Map<String, Object> stream(RestServer.Call c, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> list = filter(visible(c), keep);
        list.sort(Comparator.comparingInt(p -> -num(p, "sticky")));
        return renderPage(c, cursor(ok(), "JMActiveStreams", list, c));
    }

    /** Visible posts that pass keep, most liked/commented first, paged by max_id. */
    private Map<String, Object> ranked(RestServer.Call c, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> list = filter(visible(c), keep);
        list.sort(Comparator.comparingInt(p -> -score(c, p)));
        return renderPage(c, cursor(ok(), "JMActiveStreams", list, c));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> renderPage(RestServer.Call c, Map<String, Object> r) {
        r.put("JMActiveStreams", render(c, (List<Map<String, Object>>) r.get("JMActiveStreams")));
        return r;
    }

    private List<Map<String, Object>> render(RestServer.Call c, List<Map<String, Object>> ps) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> p : ps) r.add(render(c, p));
        return r;
    }

    /** A post as the viewer sees it (JMActiveStream): author, counts and the viewer's flags. */
    private Map<String, Object> render(RestServer.Call c, Map<String, Object> p) {
        Map<String, Object> r = visibleFields(p);
        r.remove("uid");
        r.put("user", s.user((String) p.get("uid")));
        List<Object> likers = new ArrayList<>();
        for (String id : set(p, "_likes")) likers.add(s.user(id));
        List<Map<String, Object>> cs = commentsFor(c, String.valueOf(p.get("id")));
        r.putAll(m("like_num", likers.size(), "like_users", likers, "like_flag", set(p, "_likes").contains(c.uid) ? 1 : 0,
                "favorite_num", set(p, "_favs").size(), "favorite_flag", set(p, "_favs").contains(c.uid) ? 1 : 0,
                "comments_num", cs.size(), "comments", renderComments(c, cs.subList(0, Math.min(3, cs.size()))),
                "forward_num", filter(s.table(c, "posts").values(), x -> p.get("id").equals(x.get("forward_id"))).size(),
                "contain_info", containInfo(c, String.valueOf(p.get("content")))));
        Map<String, Object> e = p.get("event_id") == null ? null : s.table(c, "events").get(p.get("event_id"));
        if (e != null) {
            r.put("socialobjs", java.util.Collections.singletonList(m("id", e.get("id"), "name", e.get("name"), "logo", e.get("logo"),
                    "share_type", e.get("share_type"), "address", e.get("address"), "app_type", "jw_n_events",
                    "start_at", e.get("start_at"), "end_at", e.get("end_at"))));
        }
        Object fwd = p.get("forward_id");
        if (fwd != null) {
            Map<String, Object> f = s.table(c, "posts").get(fwd);
            r.put("forward_as", f == null ? null : render(c, f));
        }
        String app = (String) p.get("app_type");
        if (app != null && !app.isEmpty() && !"jw_app_as".equals(app)) {
            r.put("appinfo", m("id", p.get("app_id"), "app_type", app, "name", appName(c, app, (String) p.get("app_id"))));
        }
        return r;
    }

    /** The people (@name of the domain) and topics (#topic#) a text names (JMContainInfo), which the app makes tappable. */
    private List<Object> containInfo(RestServer.Call c, String text) {
        List<Object> r = new ArrayList<>();
        for (String id : s.domainUsers(c)) {
            Object name = s.users.get(id).get("name");
            if (text.contains("@" + name)) r.add(m("id", id, "name", name, "type", "jw_n_user"));
        }
        for (String t : topics(text)) r.add(m("id", t, "name", t, "type", "jw_n_topic"));
        return r;
    }

    private String appName(RestServer.Call c, String app, String id) {
        String table = app.equals("jw_app_group") ? "groups" : app.equals("jw_app_task") ? "tasks"
                : app.equals("jw_app_events") ? "events" : app.equals("jw_app_file") ? "files" : null;
        Map<String, Object> row = table == null ? null : s.table(c, table).get(id);
        return row == null ? "" : String.valueOf(row.get("name"));
    }

    static Map<String, Object> visibleFields(Map<String, Object> row) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) if (!e.getKey().startsWith("_")) r.put(e.getKey(), e.getValue());
        return r;
    }

    private Map<String, Object> toggle(RestServer.Call c, String key, boolean on) {
        Map<String, Object> p = find(c, c.get("id"));
        if (p == null) return error(RestServer.ERR_NOT_FOUND, "no such post");
        if (on) set(p, key).add(c.uid);
        else set(p, key).remove(c.uid);
        return ok();
    }

    // ---- comments ----

    /** Comments of one object (post, file, task, event...), newest first. */
    private List<Map<String, Object>> commentsFor(RestServer.Call c, String appId) {
        return newestFirst(filter(s.table(c, "comments").values(), k -> appId.equals(k.get("app_id"))));
    }

    private Map<String, Object> comments(RestServer.Call c, String appId) {
        Map<String, Object> p = s.table(c, "posts").get(appId);
        if (p != null && !canSee(c, p)) return error(RestServer.ERR_DELETED, "deleted");
        List<Map<String, Object>> list = commentsFor(c, appId);
        Map<String, Object> r = cursor(ok(), "JMComments", list, c);
        @SuppressWarnings("unchecked") List<Map<String, Object>> pg = (List<Map<String, Object>>) r.get("JMComments");
        r.put("JMComments", renderComments(c, pg));
        return r;
    }

    private List<Object> renderComments(RestServer.Call c, List<Map<String, Object>> ks) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> k : ks) {
            if (!s.table(c, "comments").containsKey(k.get("id"))) continue;
            Map<String, Object> v = visibleFields(k);
            v.remove("uid");
            v.put("user", s.user((String) k.get("uid")));
            v.put("favor_num", set(k, "_favs").size());
            v.put("isfavor", set(k, "_favs").contains(c.uid) ? 1 : 0);
            v.put("contain_info", containInfo(c, String.valueOf(k.get("content"))));
            Map<String, Object> reply = k.get("reply_id") == null ? null : s.table(c, "comments").get(k.get("reply_id"));
            v.put("users", reply == null ? new ArrayList<>() : java.util.Collections.singletonList(s.user((String) reply.get("uid"))));
            r.add(v);
        }
        return r;
    }

    private Map<String, Object> comment(RestServer.Call c) {
        String appId = c.get("app_id", "");
        String appType = appType(c.get("app_type", "jw_app_as"));
        if ("jw_app_as".equals(appType) || appType.isEmpty()) {
            if (find(c, appId) == null) return error(RestServer.ERR_NOT_FOUND, "deleted");
        }
        Map<String, Object> audio = null;
        if (!c.files.isEmpty()) {
            Map<String, Object> f = s.saveUpload(c, c.files.get(0));
            audio = m("id", f.get("id"), "aac", f.get("url"), "audio_time", mp4Seconds(c.files.get(0).bytes));
        }
        String content = c.get("content", "");
        if (content.isEmpty() && audio == null) return error(RestServer.ERR_BAD_PARAM, "empty comment");
        Map<String, Object> k = s.insert(c, "comments", "c", m("app_id", appId, "app_type", appType, "uid", c.uid,
                "content", content, "comment_type", c.num("comment_type", 0), "reply_id", c.get("reply_id"),
                "audio", audio, "created_at", now(), "post_status", 0, "_favs", new LinkedHashSet<String>()));
        Map<String, Object> p = s.table(c, "posts").get(appId);
        if (p != null) p.put("updated_at", now());
        return ok("JMComment", renderComments(c, java.util.Collections.singletonList(k)).get(0));
    }

    /** The length in whole seconds of an MPEG-4 recording (the app's recorder writes AAC in MPEG-4): the duration
     *  over the timescale in the movie header (moov/mvhd, version 0 or 1); 0 when the file has none. */
    static int mp4Seconds(byte[] b) {
        try {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(b);
            long end = b.length;
            while (in.position() + 8 <= end) {
                int at = in.position();
                long size = in.getInt() & 0xffffffffL;
                String type = new String(b, at + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                in.position(at + 8);
                if (size == 1) size = in.getLong();
                else if (size == 0) size = end - at;
                if (type.equals("moov")) {
                    end = Math.min(end, at + size); // its boxes follow
                } else if (type.equals("mvhd")) {
                    int version = in.get();
                    in.position(in.position() + 3 + (version == 1 ? 16 : 8)); // flags, creation and modification times
                    long scale = in.getInt() & 0xffffffffL, duration = version == 1 ? in.getLong() : in.getInt() & 0xffffffffL;
                    return scale == 0 ? 0 : (int) (duration / scale);
                } else {
                    if (size < 8) return 0;
                    in.position((int) Math.min(end, at + size));
                }
            }
        } catch (RuntimeException e) {
            return 0; // cut short: no header to read
        }
        return 0;
    }

    /** The number of comments on an object, for the other parts (files, tasks, events). */
    static int commentCount(RestServer s, RestServer.Call c, String appId) {
        int n = 0;
        for (Map<String, Object> k : s.table(c, "comments").values()) if (appId.equals(k.get("app_id"))) n++;
        return n;
    }

    static int statusCode(Map<String, Object> r) {
        return ((Number) status(r).get("code")).intValue();
    }
}
