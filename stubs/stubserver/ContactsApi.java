// Part of the REST server stand-in (see RestServer): people (users/*, user/*), following, groups and departments.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;
import static stubserver.RestServer.page;
import static stubserver.RestServer.status;

final class ContactsApi {
    private final RestServer s;
    /** uid -> ids of the users it follows */
    private final Map<String, Set<String>> following = new HashMap<>();

    private ContactsApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        ContactsApi a = new ContactsApi(s);
        s.on("/api2/users/userinfo", c -> a.detail(c, c.get("id", c.uid), "JMUserDetail"));
        s.on("/api2/users/userbase", c -> a.detail(c, c.get("id", c.uid), "JMUserDetail"));
        s.on("/api2/user/info", c -> a.detail(c, c.get("uid", c.uid), "JMUser"));
        s.on("/api2/users/show", c -> a.detail(c, c.get("uid", c.uid), "JMUser"));
        s.on("/api2/users/usersimple", c -> {
            Map<String, Object> u = s.contact(c.get("uid", ""));
            return u == null ? error(RestServer.ERR_BAD_USER, "no such user") : ok("JMSimpleUser", u);
        });
        s.on("/api2/users/domains", c -> a.domains(c));
        s.on("/api2/user/domains", c -> a.domains(c));
        s.on("/api2/users/objslist", a::objs);
        s.on("/api2/users/searchobjs", c -> {
            String q = c.get("sk", "").toLowerCase();
            List<Object> users = new ArrayList<>();
            for (String id : s.domainUsers(c)) if (a.matches(s.users.get(id), q)) users.add(s.contact(id));
            List<Object> groups = new ArrayList<>();
            for (Map<String, Object> g : a.myGroups(c)) if (a.matches(g, q)) groups.add(a.groupContact(c, g));
            Map<String, Object> r = page(ok(), "users", users, c);
            Object pageUsers = r.remove("users");
            r.put("JMObjs", m("users", pageUsers, "groups", groups, "depts", new ArrayList<>(), "projects", new ArrayList<>(), "tasks", new ArrayList<>()));
            return r;
        });
        s.on("/api2/users/follow", c -> a.follow(c, true));
        s.on("/api2/users/unfollow", c -> a.follow(c, false));
        s.on("/api2/users/myfollowing", c -> ok("JMUsers", a.related(c, a.users(a.following(c.uid)))));
        s.on("/api2/users/myfans", c -> {
            List<String> fans = new ArrayList<>();
            for (Map.Entry<String, Set<String>> e : a.following.entrySet()) if (e.getValue().contains(c.uid)) fans.add(e.getKey());
            return ok("JMUsers", a.related(c, a.users(fans)));
        });
        s.on("/api2/users/myfollowinguids", c -> ok("JMUids", new ArrayList<>(a.following(c.uid))));
        s.on("/api2/users/favoriteobjs", c -> ok("JMUsers", a.contacts(a.following(c.uid))));
        s.on("/api2/users/offenobjs", c -> ok("JMUsers", a.used(c, c.get("type", ""))));
        s.on("/api2/users/recommendcolleagueslist", c -> page(ok(), "JMUsers",
                a.contacts(filter(s.domainUsers(c), id -> !id.equals(c.uid) && !a.following(c.uid).contains(id))), c));
        s.on("/api2/users/getusers", c -> ok("JMUsers", a.contacts(filter(RestServer.list(c, "uids"), s.users::containsKey))));
        s.on("/api2/users/emailsuffix", c -> {
            Set<String> sfx = new LinkedHashSet<>();
            for (String id : s.domainUsers(c)) {
                String e = String.valueOf(s.users.get(id).get("email"));
                if (e.contains("@")) sfx.add(e.substring(e.indexOf('@') + 1)); // the app puts the "@" before it
            }
            return ok("JMEmails", sfx);
        });
        s.on("/api2/users/invite", c -> {
            List<String> to = RestServer.list(c, "emails");
            for (String e : RestServer.list(c, "email")) to.add(e.replace("[", "").replace("]", "").replace("\"", ""));
            if (to.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no email");
            for (String e : to) s.send(e, s.users.get(c.uid).get("name") + " invites you to " + s.domains.get(c.domainId).get("name"));
            return ok();
        });
        s.on("/api2/users/invitebyid", c -> {
            if (!s.users.containsKey(c.get("uid", ""))) return error(RestServer.ERR_BAD_USER, "no such user");
            if (!s.inDomain(c.get("uid"), c.domainId)) s.addToDomain(c.get("uid"), c.domainId);
            return ok();
        });
        s.on("/api2/users/mobile", c -> ok("JMContent", s.users.get(c.uid).get("name") + " invites you to "
                + s.domains.get(c.domainId).get("name") + ": " + s.baseUrl() + "/api2/account/register?mobile=" + c.get("mobile", "")));
        s.on("/api2/users/domainroles", c -> ok("JMRoles", a.roles(c)));
        s.on("/api2/users/roleusers/*", c -> {
            for (Map<String, Object> r : a.roles(c)) if (r.get("id").equals(c.pathId)) return ok("JMUsers", r.get("members"));
            return error(RestServer.ERR_NOT_FOUND, "no such role");
        });
        s.on("/api2/users/bindmobilereq", c -> {
            String code = s.code(6);
            s.devices.put("bind:" + c.uid, c.get("mobile", "") + "|" + code);
            s.smsCodes.put(c.get("access_token"), code);
            return ok();
        });
        s.on("/api2/users/checkbind", c -> {
            Object want = s.devices.get("bind:" + c.uid);
            if (want == null || !want.equals(c.get("mobile", "") + "|" + c.get("verify", ""))) return error(RestServer.ERR_BAD_PARAM, "wrong code");
            s.users.get(c.uid).put("bindmobile", c.get("mobile"));
            s.devices.remove("bind:" + c.uid);
            return ok();
        });
        s.on("/api2/users/unbindmobile", c -> {
            s.users.get(c.uid).put("bindmobile", "");
            return ok();
        });
        s.on("/api2/users/opdevicestatus", c -> {
            int op = c.num("op_type", 0);
            s.devices.put(c.get("device_id", ""), op == 1 ? 1 : op == 3 ? 3 : 0);
            // a phone reported lost: the user's device of that id signs out and drops its data
            if (op == 3) MoreApi.tell(s, "system", c.uid, "A phone was reported lost", "jwmsg", m("code", 131, "device_id", c.get("device_id", "")));
            return ok();
        });
        s.on("/api2/users/deviceauth", c -> {
            String[] parts = c.get("devicePlatform", "").split(":");
            s.devices.put(parts[parts.length - 1], 1);
            return ok();
        });
        s.on("/api2/users/resetpwd", c -> {
            s.setPassword(c.uid, c.get("newpassword", ""));
            return ok();
        });
        s.on("/api2/users/pwd", c -> {
            if (!s.checkPassword(c.uid, c.get("oldpwd"))) return error(RestServer.ERR_BAD_PASSWORD, "wrong password");
            s.setPassword(c.uid, c.get("newpassword", ""));
            return ok();
        });
        s.on("/api2/users/checkpwd", c -> s.checkPassword(c.uid, c.get("pwd")) ? ok() : error(RestServer.ERR_BAD_PASSWORD, "wrong password"));
        s.on("/api2/users/moduser", c -> {
            // the keys UsersReq.modifyUser names; the mobile is shown among the contact entries
            Map<String, Object> u = s.users.get(c.uid);
            if (c.has("nickname")) u.put("name", c.get("nickname"));
            if (c.p.containsKey("signature")) u.put("desc", c.get("signature"));
            if (c.p.containsKey("mobile")) u.put("contact", java.util.Collections.singletonList(m("tit", "mobile", "val", c.get("mobile"))));
            u.put("updated_at", now());
            return a.detail(c, c.uid, "JMUserDetail");
        });
        s.on("/api2/users/picture", c -> {
            if (c.files.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no picture");
            Map<String, Object> f = s.saveUpload(c, c.files.get(0));
            s.users.get(c.uid).put("avatar", m("avatar_l", f.get("url"), "avatar_s", f.get("url")));
            s.users.get(c.uid).put("updated_at", now());
            return ok();
        });
        s.on("/api2/user/score", c -> ok("JMScore", a.score(c, c.get("uid", c.uid))));
        s.on("/api2/user/scoreranking", c -> {
            List<Map<String, Object>> rank = new ArrayList<>();
            for (String id : s.domainUsers(c)) {
                Map<String, Object> u = s.users.get(id);
                rank.add(m("id", id, "name", u.get("name"), "avatar", u.get("avatar"), "score", a.rankScore(c, id, c.num("type", 0))));
            }
            rank.sort((x, y) -> (Integer) y.get("score") - (Integer) x.get("score"));
            Map<String, Object> me = null;
            for (int i = 0; i < rank.size(); i++) {
                rank.get(i).put("rank", String.valueOf(i + 1));
                if (c.uid.equals(rank.get(i).get("id"))) me = rank.get(i);
            }
            return ok("JMRanking", m("self", me, "ranking", rank));
        });
        s.on("/api2/user/preauth", c -> a.webAuth(c, 1));
        s.on("/api2/user/auth", c -> a.webAuth(c, 2));
        s.on("/api2/user/authcancel", c -> a.webAuth(c, 0));
        s.on("/api2/user/authlogout", c -> {
            s.webLogins.values().removeIf(c.uid::equals);
            return ok();
        });
        s.on("/api2/user/client", c -> ok("JMUserclient", s.userClient(c.uid)));
        s.on("/api2/user/mute", c -> {
            s.users.get(c.uid).put("mute", c.num("type", 0));
            return ok();
        });

        s.on("/api2/department", c -> {
            Map<String, Object> d = s.table(c, "depts").get(c.get("id", ""));
            if (d == null) return error(RestServer.ERR_NOT_FOUND, "no such department");
            List<Object> members = a.users(a.deptUsers(c, (String) d.get("id")));
            Map<String, Object> parent = s.table(c, "depts").get(d.get("parent_id"));
            return ok("JMDep", m("id", d.get("id"), "name", d.get("name"), "logo", d.get("logo"), "level", d.get("level"),
                    "members_num", members.size(), "members", members, "leader", a.users(Arrays.asList((String) d.get("_head"))),
                    "deputy", a.users(Arrays.asList((String) d.get("_deputy"))), "type", d.get("type"),
                    "parent", parent == null ? null : m("id", parent.get("id"), "name", parent.get("name"), "leader", a.users(Arrays.asList((String) parent.get("_head"))))));
        });
        s.on("/api2/groups/deptusers", c -> {
            String id = c.get("dept_id", "");
            List<Object> depts = new ArrayList<>();
            for (Map<String, Object> d : s.table(c, "depts").values()) {
                if (id.equals(String.valueOf(d.get("parent_id") == null ? "" : d.get("parent_id"))))
                    depts.add(m("gid", d.get("id"), "name", d.get("name"), "logo", d.get("logo"), "level", d.get("level"), "type", 1));
            }
            // the departments, then the people, as one list paged as asked (pageno from 0, pagesize)
            List<Object> all = new ArrayList<>(depts);
            all.addAll(a.users(a.deptUsers(c, id)));
            Map<String, Object> r = page(ok(), "JMDepts", all, c);
            List<Object> pageDepts = new ArrayList<>(), pageUsers = new ArrayList<>();
            for (Object o : (List<?>) r.get("JMDepts")) (depts.contains(o) ? pageDepts : pageUsers).add(o);
            r.put("JMDepts", m("depts", pageDepts, "users", pageUsers));
            return r;
        });

        s.on("/api2/groups", c -> {
            boolean joined = "join".equals(c.get("type"));
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> g : s.table(c, "groups").values()) {
                boolean in = members(g).contains(c.uid);
                if (joined ? in : !in && "public".equals(g.get("privacy"))) r.add(group(s, c, g));
            }
            return page(ok(), "JMGroups", r, c);
        });
        s.on("/api2/groups/recommendgroupslist", c -> {
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> g : s.table(c, "groups").values())
                if (!members(g).contains(c.uid) && "public".equals(g.get("privacy"))) r.add(group(s, c, g));
            return page(ok(), "JMGroups", r, c);
        });
        s.on("/api2/groups/group", c -> a.withGroup(c, false, g -> ok("JMGroup", group(s, c, g))));
        s.on("/api2/groups/join", c -> a.withGroup(c, false, g -> {
            if (!"public".equals(g.get("privacy")) && !members(g).contains(c.uid)) return error(RestServer.ERR_DENIED, "private group");
            members(g).add(c.uid);
            return ok("JMGroup", group(s, c, g));
        }));
        s.on("/api2/groups/leave", c -> a.withGroup(c, false, g -> {
            members(g).remove(c.uid);
            return ok("JMGroup", group(s, c, g));
        }));
        s.on("/api2/groups/remove", c -> a.withGroup(c, true, g -> {
            s.table(c, "groups").remove(g.get("id"));
            return ok("JMGroup", group(s, c, g));
        }));
        s.on("/api2/groups/create", c -> {
            if (!c.has("name")) return error(RestServer.ERR_BAD_PARAM, "no name");
            Set<String> mem = new LinkedHashSet<>();
            mem.add(c.uid);
            for (String id : RestServer.list(c, "member_uids")) if (s.users.containsKey(id)) mem.add(id);
            Map<String, Object> g = s.insert(c, "groups", "g", m("name", c.get("name"), "tagline", c.get("tagline", ""),
                    "privacy", "private".equals(c.get("privacy")) ? "private" : "public", "type", c.num("type", 0),
                    "add_member", c.num("add_member", 1), "creator", c.uid, "created_at", now(), "logo", "",
                    "_members", mem, "_mute", new LinkedHashSet<String>()));
            a.setLogo(c, g);
            return ok("JMGroup", group(s, c, g));
        });
        s.on("/api2/groups/update", c -> a.withGroup(c, false, g -> {
            if (!members(g).contains(c.uid)) return error(RestServer.ERR_DENIED, "not a member");
            if (c.has("name")) g.put("name", c.get("name"));
            if (c.p.containsKey("tagline")) g.put("tagline", c.get("tagline"));
            if (c.has("privacy")) g.put("privacy", c.get("privacy"));
            if (c.has("add_member")) g.put("add_member", c.num("add_member", 1));
            return ok("JMGroup", group(s, c, g));
        }));
        s.on("/api2/groups/updatelogo", c -> a.withGroup(c, false, g -> {
            if (c.files.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no logo");
            a.setLogo(c, g);
            return ok();
        }));
        s.on("/api2/groups/removemember", c -> a.withGroup(c, true, g -> {
            members(g).removeAll(RestServer.list(c, "uid"));
            return ok();
        }));
        s.on("/api2/groups/addmember", c -> a.withGroup(c, false, g -> {
            if (!members(g).contains(c.uid) || !c.uid.equals(g.get("creator")) && !"1".equals(String.valueOf(g.get("add_member"))))
                return error(RestServer.ERR_DENIED, "may not add members");
            for (String id : RestServer.list(c, "uids")) if (s.users.containsKey(id)) members(g).add(id);
            return ok();
        }));
        s.on("/api2/groups/notice", c -> a.withGroup(c, false, g -> {
            if ("0".equals(c.get("notice_flag"))) SnsApi.set(g, "_mute").add(c.uid);
            else SnsApi.set(g, "_mute").remove(c.uid);
            return ok();
        }));
    }

    interface GroupOp {
        Map<String, Object> run(Map<String, Object> g);
    }

    private Map<String, Object> withGroup(RestServer.Call c, boolean adminOnly, GroupOp op) {
        Map<String, Object> g = s.table(c, "groups").get(c.get("id", ""));
        if (g == null) return error(RestServer.ERR_DELETED, "no such group");
        if (adminOnly && !c.uid.equals(g.get("creator"))) return error(RestServer.ERR_DENIED, "not the admin");
        return op.run(g);
    }

    private void setLogo(RestServer.Call c, Map<String, Object> g) {
        if (!c.files.isEmpty()) g.put("logo", s.saveUpload(c, c.files.get(0)).get("url"));
    }

    @SuppressWarnings("unchecked")
    static Set<String> members(Map<String, Object> g) {
        return (Set<String>) g.get("_members");
    }

    /** A group as JMGroup for the viewer. */
    static Map<String, Object> group(RestServer s, RestServer.Call c, Map<String, Object> g) {
        Map<String, Object> r = SnsApi.visibleFields(g);
        List<Object> ms = new ArrayList<>();
        for (String id : members(g)) ms.add(s.user(id));
        r.putAll(m("creator", s.user((String) g.get("creator")), "members", ms, "members_num", ms.size(),
                "join_flag", members(g).contains(c.uid) ? 1 : 0, "notice_flag", SnsApi.set(g, "_mute").contains(c.uid) ? 0 : 1,
                "admin", java.util.Collections.singletonList(s.contact((String) g.get("creator")))));
        return r;
    }

    private Map<String, Object> groupContact(RestServer.Call c, Map<String, Object> g) {
        return m("id", g.get("id"), "type", "jw_n_group", "name", g.get("name"), "pinyin", String.valueOf(g.get("name")).toLowerCase(),
                "logo", g.get("logo"), "tagline", g.get("tagline"), "del_flag", 0, "domain_ids", java.util.Collections.singletonList(c.domainId));
    }

    private Map<String, Object> deptContact(RestServer.Call c, Map<String, Object> d) {
        return m("id", d.get("id"), "type", "jw_n_dept", "name", d.get("name"), "pinyin", String.valueOf(d.get("name")).toLowerCase(),
                "parent_id", d.get("parent_id"), "del_flag", 0, "domain_ids", java.util.Collections.singletonList(c.domainId));
    }

    /** The caller's objects of a type (offenobjs): jw_n_deptgroup its groups and departments, jw_n_task its tasks. */
    @SuppressWarnings("unchecked")
    private List<Object> used(RestServer.Call c, String type) {
        List<Object> r = new ArrayList<>();
        if ("jw_n_deptgroup".equals(type)) {
            for (Map<String, Object> g : myGroups(c)) r.add(groupContact(c, g));
            for (Map<String, Object> d : (List<Map<String, Object>>) s.users.get(c.uid).get("depts")) {
                Map<String, Object> dept = s.table(c, "depts").get(d.get("id"));
                if (dept != null) r.add(deptContact(c, dept));
            }
        } else if ("jw_n_task".equals(type)) {
            for (Map<String, Object> t : s.table(c, "tasks").values())
                if (c.uid.equals(t.get("creator_id")) || SnsApi.set(t, "_accepts").contains(c.uid))
                    r.add(m("id", t.get("id"), "type", "jw_n_task", "name", t.get("name"), "pinyin", String.valueOf(t.get("name")).toLowerCase(),
                            "del_flag", 0, "domain_ids", java.util.Collections.singletonList(c.domainId)));
        }
        return r;
    }

    private List<Map<String, Object>> myGroups(RestServer.Call c) {
        return filter(s.table(c, "groups").values(), g -> members(g).contains(c.uid));
    }

    private boolean matches(Map<String, Object> row, String q) {
        return q.isEmpty() || String.valueOf(row.get("name")).toLowerCase().contains(q)
                || String.valueOf(row.get("pinyin")).toLowerCase().contains(q) || String.valueOf(row.get("email")).toLowerCase().contains(q);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detail(RestServer.Call c, String uid, String key) {
        Map<String, Object> u = s.user(uid);
        if (u == null) return error(RestServer.ERR_BAD_USER, "no such user");
        @SuppressWarnings("unchecked") Map<String, Object> av = (Map<String, Object>) u.get("avatar");
        u.put("avatar_l", av.get("avatar_l"));
        u.put("avatar_s", av.get("avatar_s"));
        u.put("score", total(c, uid));
        u.put("relation", m("following", following(c.uid).contains(uid) ? 1 : 0, "isfollow", following(uid).contains(c.uid) ? 1 : 0));
        // the networks both people are in, the caller's current one first, each with how the caller follows the user
        List<Object> shared = new ArrayList<>();
        for (Map<String, Object> d : (List<Map<String, Object>>) s.users.get(uid).get("domain")) {
            if (!s.inDomain(c.uid, (String) d.get("id"))) continue;
            Map<String, Object> n = new java.util.LinkedHashMap<>(d);
            n.put("relation", u.get("relation"));
            shared.add(c.domainId.equals(d.get("id")) ? 0 : shared.size(), n);
        }
        u.put("networks_overlap", shared.isEmpty() ? 0 : 1);
        u.put("networks_relation", shared);
        return ok(key, u);
    }

    private Map<String, Object> domains(RestServer.Call c) {
        return ok("JMDomains", s.users.get(c.uid).get("domain"));
    }

    /** The address book of the domain: users changed since updated_at, and the caller's groups. */
    private Map<String, Object> objs(RestServer.Call c) {
        List<Map<String, Object>> us = new ArrayList<>();
        for (String id : s.domainUsers(c)) us.add(s.contact(id));
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : myGroups(c)) groups.add(groupContact(c, g));
        List<Object> depts = new ArrayList<>();
        for (Map<String, Object> d : s.table(c, "depts").values()) depts.add(deptContact(c, d));
        Map<String, Object> r = ok("JMObjs", m("users", RestServer.since(us, c), "groups", groups, "depts", depts,
                "projects", new ArrayList<>(), "tasks", new ArrayList<>()));
        status(r).putAll(m("updated_at", now(), "flag", 1));
        return r;
    }

    private Set<String> following(String uid) {
        return following.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    private Map<String, Object> follow(RestServer.Call c, boolean on) {
        String uid = c.get("uid", "");
        if (!s.users.containsKey(uid)) return error(RestServer.ERR_BAD_USER, "no such user");
        if (uid.equals(c.uid)) return error(RestServer.ERR_BAD_PARAM, "that is you");
        if (on) following(c.uid).add(uid);
        else following(c.uid).remove(uid);
        return ok();
    }

    private List<Object> users(java.util.Collection<String> ids) {
        List<Object> r = new ArrayList<>();
        for (String id : ids) if (s.users.containsKey(id)) r.add(s.user(id));
        return r;
    }

    /** Adds to each user how the caller and they follow each other (the follow lists show it). */
    @SuppressWarnings("unchecked")
    private List<Object> related(RestServer.Call c, List<Object> users) {
        for (Object o : users) {
            Map<String, Object> u = (Map<String, Object>) o;
            u.put("relation", m("following", following(c.uid).contains(u.get("id")) ? 1 : 0, "isfollow", following((String) u.get("id")).contains(c.uid) ? 1 : 0));
        }
        return users;
    }

    private List<Object> contacts(java.util.Collection<String> ids) {
        List<Object> r = new ArrayList<>();
        for (String id : ids) if (s.users.containsKey(id)) r.add(s.contact(id));
        return r;
    }

    @SuppressWarnings("unchecked")
    private List<String> deptUsers(RestServer.Call c, String deptId) {
        List<String> r = new ArrayList<>();
        for (String id : s.domainUsers(c))
            for (Map<String, Object> d : (List<Map<String, Object>>) s.users.get(id).get("depts")) if (deptId.equals(d.get("id"))) r.add(id);
        return r;
    }

    /** Roles are the job titles of the domain's people: one role per title with the users holding it. */
    private List<Map<String, Object>> roles(RestServer.Call c) {
        Map<String, Map<String, Object>> byTitle = new java.util.TreeMap<>();
        for (String id : s.domainUsers(c)) {
            String t = String.valueOf(s.users.get(id).get("title"));
            if (t.isEmpty() || "null".equals(t)) continue;
            Map<String, Object> r = byTitle.computeIfAbsent(t, k -> m("id", "r" + Integer.toHexString(k.hashCode()), "name", k, "members", new ArrayList<>()));
            @SuppressWarnings("unchecked") List<Object> ms = (List<Object>) r.get("members");
            ms.add(s.contact(id));
        }
        return new ArrayList<>(byTitle.values());
    }

    /** Points from what a user did in the domain: posts, comments and likes given. */
    private Map<String, Object> score(RestServer.Call c, String uid) {
        int[] p = points(c, uid);
        int share = p[0], part = p[1], likes = p[2], done = p[3];
        int total = total(c, uid);
        List<String> others = filter(s.domainUsers(c), id -> !id.equals(uid));
        int behind = filter(others, id -> total(c, id) < total).size();
        // the last seven days, oldest first: 2 points a post and 1 a comment made that day
        List<Object> week = new ArrayList<>();
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        for (int d = 6; d >= 0; d--) {
            long from = today - d * 86400L, to = from + 86400;
            java.util.function.Predicate<Map<String, Object>> inDay = r -> uid.equals(r.get("uid")) && r.get("created_at") instanceof Number
                    && ((Number) r.get("created_at")).longValue() >= from && ((Number) r.get("created_at")).longValue() < to;
            week.add(m("date_time", from, "total_sum", filter(s.table(c, "posts").values(), inDay).size() * 2
                    + filter(s.table(c, "comments").values(), inDay).size()));
        }
        return m("totalscore", total, "share", share, "paticipate", part, "initiative", likes, "efficience", done,
                "exchanged", 0, "available", total, "than", String.valueOf(others.isEmpty() ? 0 : behind * 100 / others.size()), "weekscore", week, "date_time", now(), "total_sum", total);
    }

    /** Points by kind: 2 a post, 1 a comment, 1 a like given, 1 a task made or taken part in. */
    private int[] points(RestServer.Call c, String uid) {
        return new int[]{filter(s.table(c, "posts").values(), p -> uid.equals(p.get("uid"))).size() * 2,
                filter(s.table(c, "comments").values(), k -> uid.equals(k.get("uid"))).size(),
                filter(s.table(c, "posts").values(), p -> SnsApi.set(p, "_likes").contains(uid)).size(),
                filter(s.table(c, "tasks").values(), t -> uid.equals(t.get("creator_id")) || t.toString().contains(uid)).size()};
    }

    private int total(RestServer.Call c, String uid) {
        int t = 0;
        for (int p : points(c, uid)) t += p;
        return t;
    }

    /** A user's count in a ranking (UsersReq.userScoreRanking types): 0 own posts someone liked or kept, 1 likes given,
     *  2 events checked in to, 3 profile fields filled in, 4 private messages (they go over XMPP, which this server
     *  does not see: 0), 5 files shared. */
    private int rankScore(RestServer.Call c, String uid, int type) {
        Map<String, Object> u = s.users.get(uid);
        switch (type) {
            case 0:
                return filter(s.table(c, "posts").values(), p -> uid.equals(p.get("uid"))
                        && SnsApi.set(p, "_likes").size() + SnsApi.set(p, "_favs").size() > 0).size();
            case 1:
                return points(c, uid)[2];
            case 2:
                return filter(s.table(c, "events").values(), e -> ((java.util.Collection<?>) e.getOrDefault("_sign", new ArrayList<>())).contains(uid)).size();
            case 3:
                int n = ((List<?>) u.get("depts")).isEmpty() ? 0 : 1;
                for (String k : new String[]{"title", "tel", "bindmobile", "desc", "gender", "birth", "address"})
                    if (u.get(k) != null && !String.valueOf(u.get(k)).isEmpty()) n++;
                return n;
            case 5:
                return filter(s.table(c, "files").values(), f -> uid.equals(f.get("_owner")) && !Boolean.TRUE.equals(f.get("_deleted"))).size();
            default:
                return 0;
        }
    }

    /** A web page's login QR code: 1 looked at, 2 confirmed (the web is signed in), 0 cancelled. An unknown,
     *  used or out-of-date code answers 41003 without JMStatus, which the app reads as expired. */
    private Map<String, Object> webAuth(RestServer.Call c, int step) {
        String t = c.get("tmp_token", "");
        if (t.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no token");
        Integer validUntil = s.webQrs.get(t);
        if (step != 0 && (validUntil == null || validUntil < now())) return m("errcode", 41003, "errmemo", "QR code expired");
        if (step != 1) s.webQrs.remove(t); // a code signs in once
        if (step == 2) s.webLogins.put(t, c.uid);
        return ok();
    }

    /** Makes a department of a domain (parentId null for a top one) with its head and deputy head (uids or null); returns its id. */
    static String addDept(RestServer s, String domainId, String name, String parentId, String typeKey, String typeName, String head, String deputy) {
        RestServer.Call c = new RestServer.Call();
        c.domainId = domainId;
        return (String) s.insert(c, "depts", "dp", m("name", name, "parent_id", parentId, "level", parentId == null ? 1 : 2, "logo", "",
                "type", m("key", typeKey, "name", typeName), "_head", head, "_deputy", deputy)).get("id");
    }
}
