// Part of the REST server stand-in (see RestServer): batch tasks (task type 3). A batch task is a row of "tasks";
// each executor gets a child row in "task_children" (status steps through WorkApi's task/start, confirm, complete,
// uncomplete), checked by the people of the task's confirm nodes. Also task/childtask, formlist, batchexcel,
// nodecheck, deptsbyuids and prompt.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

final class BatchApi {
    private final RestServer s;

    private BatchApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        BatchApi a = new BatchApi(s);
        s.on("/api2/task/childtask", a::childTask);
        s.on("/api2/task/formlist", c -> a.withRoot(c, t -> {
            List<Map<String, Object>> kids = a.visibleKids(c, t), filled = filter(kids, k -> k.get("form_data") != null);
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> k : c.num("status", 1) == 2 ? filter(kids, k -> k.get("form_data") == null) : filled)
                r.add(m("id", k.get("id"), "accept", s.user((String) k.get("_doer")), "dept_name", a.deptName(c, k),
                        "completed_at", k.get("confirm_at"), "form_data", k.get("form_data") != null ? k.get("form_data") : t.get("schema")));
            Map<String, Object> resp = page(ok(), "JMFormdatas", r, c);
            status(resp).putAll(m("data1", filled.size(), "data2", kids.size() - filled.size()));
            return resp;
        }));
        s.on("/api2/task/batchexcel", c -> a.withRoot(c, t -> ok("JMAttachment", a.excel(c, t))));
        s.on("/api2/task/prompt", c -> {
            Map<String, Object> t = s.table(c, "tasks").get(c.get("id", ""));
            if (t == null) t = a.rootOf(c, c.get("id", ""));
            if (t == null) return error(RestServer.ERR_DELETED, "no such task");
            if (!c.uid.equals(t.get("creator_id")) && !a.confirmers(t).contains(c.uid)) return error(RestServer.ERR_DENIED, "not allowed");
            Set<String> to = new LinkedHashSet<>();
            if (num(t, "type") != 3) to.addAll(SnsApi.set(t, "_accepts"));
            else for (Map<String, Object> k : a.visibleKids(c, t)) {
                String st = (String) k.get("status");
                int want = c.num("status", -1);
                boolean hit = want == 0 ? "jw_task_unaccept".equals(st) : want == 1 ? !"jw_task_unaccept".equals(st) && !done(st) && !"jw_task_confirm".equals(st)
                        : want == 2 ? k.get("form_data") == null : !done(st);
                if (hit) to.add((String) k.get("_doer"));
            }
            for (String uid : to) if (s.users.containsKey(uid)) s.send((String) s.users.get(uid).get("email"), "Reminder: " + t.get("name"));
            return ok();
        });
        s.on("/api2/task/nodecheck", c -> ok("JMNode", a.node(c, m("id", c.get("role_id", ""), "name", c.get("name", "")), RestServer.list(c, "accepts"))));
        s.on("/api2/task/deptsbyuids", a::deptsByUids);
    }

    private static int num(Map<String, Object> row, String k) {
        Object v = row.get(k);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static boolean done(String st) {
        return "jw_task_complete".equals(st) || "jw_task_overcom".equals(st);
    }

    // ---- called by WorkApi ----

    /** The executors named by accepts ({"uids":[..], "roles":[{id,name,members:[..]}]} or a plain list). */
    static Set<String> accepts(RestServer s, RestServer.Call c) {
        Set<String> r = new LinkedHashSet<>();
        String v = c.get("accepts", "");
        if (!v.startsWith("{")) {
            r.addAll(RestServer.list(c, "accepts"));
            return r;
        }
        Map<?, ?> o = s.gson.fromJson(v, Map.class);
        if (o.get("uids") instanceof List) for (Object id : (List<?>) o.get("uids")) r.add(String.valueOf(id));
        if (o.get("roles") instanceof List) for (Object role : (List<?>) o.get("roles"))
            if (((Map<?, ?>) role).get("members") instanceof List) for (Object id : (List<?>) ((Map<?, ?>) role).get("members")) r.add(String.valueOf(id));
        return r;
    }

    /** Before a batch task is saved: the confirm nodes that leave an executor without a confirmer, or null when all have one. */
    static List<Object> unconfirmed(RestServer s, RestServer.Call c) {
        BatchApi a = new BatchApi(s);
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> node : s.objs(c, "confirm_nodes")) {
            Map<String, Object> n = a.node(c, node, new ArrayList<>(accepts(s, c)));
            if (!((List<?>) n.get("unconfirmusers")).isEmpty()) r.add(n);
        }
        return r.isEmpty() ? null : r;
    }

    /** After a batch task is saved: keeps its schema, require and confirm nodes, and one child per executor. */
    @SuppressWarnings("unchecked")
    static void spread(RestServer s, RestServer.Call c, Map<String, Object> t) {
        BatchApi a = new BatchApi(s);
        if (c.has("schema")) t.put("schema", s.gson.fromJson(c.get("schema"), Map.class));
        if (c.has("require")) t.put("require", s.gson.fromJson(c.get("require"), Map.class));
        if (c.has("confirm_nodes")) {
            List<Object> nodes = new ArrayList<>();
            for (Map<String, Object> node : s.objs(c, "confirm_nodes")) {
                List<Object> ms = new ArrayList<>();
                for (String uid : a.confirmersFor(c, node, null)) ms.add(s.contact(uid));
                nodes.add(m("id", node.get("id"), "name", node.get("name"), "members", ms, "_given", node.get("members")));
            }
            t.put("_nodes", nodes);
        }
        Set<String> doers = SnsApi.set(t, "_accepts");
        Map<String, Map<String, Object>> kids = s.table(c, "task_children");
        kids.values().removeIf(k -> t.get("id").equals(k.get("root_id")) && !doers.contains(k.get("_doer")));
        Set<String> have = new LinkedHashSet<>();
        for (Map<String, Object> k : kids.values()) if (t.get("id").equals(k.get("root_id"))) have.add((String) k.get("_doer"));
        for (String uid : doers) {
            if (have.contains(uid) || !s.users.containsKey(uid)) continue;
            List<Map<String, Object>> depts = (List<Map<String, Object>>) s.users.get(uid).get("depts");
            Map<String, Object> d = depts.isEmpty() ? m("id", "", "name", "") : depts.get(0);
            s.insert(c, "task_children", "tc", m("root_id", t.get("id"), "parent_id", t.get("id"), "name", t.get("name"),
                    "creator_id", t.get("creator_id"), "_doer", uid, "_accepts", new LinkedHashSet<>(java.util.Collections.singleton(uid)),
                    "dept_id", d.get("id"), "dept_name", d.get("name"), "status", "jw_task_unaccept", "plan_complete_at", t.get("plan_complete_at"),
                    "del_flag", 0, "attachments", new ArrayList<>(), "accept_at", 0, "confirm_at", 0, "completed_at", 0, "type", 3,
                    "grade", 3, "progress", 0, "form_data", null, "created_at", now(), "updated_at", now()));
        }
        for (Map<String, Object> k : kids.values()) {
            if (!t.get("id").equals(k.get("root_id"))) continue;
            k.put("plan_complete_at", t.get("plan_complete_at"));
            k.put("name", t.get("name"));
            Set<String> conf = SnsApi.set(k, "_confirmers");
            conf.clear();
            for (Object node : (List<Object>) t.getOrDefault("_nodes", new ArrayList<>()))
                conf.addAll(a.confirmersFor(c, (Map<String, Object>) node, (String) k.get("_doer")));
        }
    }

    /** After a child moved: the batch task is going once a child is taken, and complete when all are done. */
    static void rollUp(RestServer s, RestServer.Call c, Map<String, Object> child) {
        Map<String, Object> t = s.table(c, "tasks").get(child.get("root_id"));
        if (t == null || "jw_task_pause".equals(t.get("status"))) return;
        List<Map<String, Object>> kids = new BatchApi(s).kids(c, t);
        boolean all = !kids.isEmpty() && filter(kids, k -> !done((String) k.get("status"))).isEmpty();
        boolean taken = !filter(kids, k -> !"jw_task_unaccept".equals(k.get("status"))).isEmpty();
        String st = all ? "jw_task_complete" : taken ? "jw_task_ing" : "jw_task_unaccept";
        if (!st.equals(t.get("status"))) {
            t.put("status", st);
            if (all) t.put("completed_at", now());
            t.put("updated_at", now());
        }
    }

    /** What info2 adds to a batch task for the caller: grade (0 executor, 1 creator or watcher, 2 confirmer), child_id, progress, nodes. */
    @SuppressWarnings("unchecked")
    static void decorate(RestServer s, RestServer.Call c, Map<String, Object> r, Map<String, Object> t) {
        if (num(t, "type") != 3) return;
        BatchApi a = new BatchApi(s);
        List<Map<String, Object>> kids = a.kids(c, t);
        Map<String, Object> mine = null;
        for (Map<String, Object> k : kids) if (c.uid.equals(k.get("_doer"))) mine = k;
        int grade = mine != null ? 0 : c.uid.equals(t.get("creator_id")) || SnsApi.set(t, "_watchers").contains(c.uid) ? 1 : 2;
        List<Object> nodes = new ArrayList<>();
        for (Object n : (List<Object>) t.getOrDefault("_nodes", new ArrayList<>())) nodes.add(SnsApi.visibleFields((Map<String, Object>) n));
        int complete = filter(kids, k -> done((String) k.get("status"))).size();
        r.putAll(m("grade", grade, "child_id", mine != null ? mine.get("id") : t.get("id"), "confirm_nodes", nodes,
                "progress", kids.isEmpty() ? 0 : complete * 100 / kids.size(), "todos_num", kids.size(), "todos_complete_num", complete));
        if (mine != null) r.put("status", mine.get("status"));
    }

    // ---- helpers ----

    private Map<String, Object> rootOf(RestServer.Call c, String childId) {
        Map<String, Object> k = s.table(c, "task_children").get(childId);
        return k == null ? null : s.table(c, "tasks").get(k.get("root_id"));
    }

    interface RootOp {
        Map<String, Object> run(Map<String, Object> t);
    }

    /** The batch task named by id (its own id or one of its children's). */
    private Map<String, Object> withRoot(RestServer.Call c, RootOp op) {
        Map<String, Object> t = s.table(c, "tasks").get(c.get("id", ""));
        if (t == null) t = rootOf(c, c.get("id", ""));
        if (t == null || num(t, "del_flag") != 0) return error(RestServer.ERR_DELETED, "no such task");
        return op.run(t);
    }

    private List<Map<String, Object>> kids(RestServer.Call c, Map<String, Object> t) {
        return filter(s.table(c, "task_children").values(), k -> t.get("id").equals(k.get("root_id")));
    }

    /** Children the caller oversees: all for the creator and watchers, the ones they confirm for a confirmer. */
    private List<Map<String, Object>> visibleKids(RestServer.Call c, Map<String, Object> t) {
        boolean all = c.uid.equals(t.get("creator_id")) || SnsApi.set(t, "_watchers").contains(c.uid);
        return filter(kids(c, t), k -> all || SnsApi.set(k, "_confirmers").contains(c.uid) || c.uid.equals(k.get("_doer")));
    }

    @SuppressWarnings("unchecked")
    private Set<String> confirmers(Map<String, Object> t) {
        Set<String> r = new LinkedHashSet<>();
        for (Object n : (List<Object>) t.getOrDefault("_nodes", new ArrayList<>()))
            for (Object u : (List<Object>) ((Map<String, Object>) n).get("members")) r.add(String.valueOf(((Map<?, ?>) u).get("id")));
        return r;
    }

    /** The confirmers of a node for one executor (or for all when doer is null): the members given, else the
     *  people holding the node's role (job title) in the executor's department, else anywhere in the domain. */
    @SuppressWarnings("unchecked")
    private Set<String> confirmersFor(RestServer.Call c, Map<String, Object> node, String doer) {
        Set<String> r = new LinkedHashSet<>();
        Object given = node.containsKey("_given") ? node.get("_given") : node.get("members");
        if (given instanceof List && !((List<?>) given).isEmpty()) {
            for (Object o : (List<Object>) given) r.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("id")) : o instanceof Double ? String.valueOf(((Double) o).longValue()) : String.valueOf(o));
            return r;
        }
        String title = roleTitle(c, String.valueOf(node.get("id")), String.valueOf(node.get("name")));
        Set<String> depts = doer == null ? null : deptIds(doer);
        for (String uid : s.domainUsers(c)) {
            if (!title.equals(s.users.get(uid).get("title")) || uid.equals(doer)) continue;
            if (depts == null || depts.isEmpty() || !java.util.Collections.disjoint(depts, deptIds(uid))) r.add(uid);
        }
        return r;
    }

    /** A role id as made by users/domainroles ("r" + hash of the title) back to its title; the name otherwise. */
    private String roleTitle(RestServer.Call c, String roleId, String name) {
        for (String uid : s.domainUsers(c)) {
            String t = String.valueOf(s.users.get(uid).get("title"));
            if (roleId.equals("r" + Integer.toHexString(t.hashCode()))) return t;
        }
        return name;
    }

    /** The department an executor (or, for the batch task's head row, its creator) is in now, as stored for them; people in no department belong to the domain itself (as in deptsbyuids). */
    private Object deptName(RestServer.Call c, Map<String, Object> k) {
        Object d = s.contact((String) k.get("_doer")).get("dept_name");
        return d == null || "".equals(d) ? s.domains.get(c.domainId).get("name") : d;
    }

    @SuppressWarnings("unchecked")
    private Set<String> deptIds(String uid) {
        Set<String> r = new LinkedHashSet<>();
        for (Map<String, Object> d : (List<Map<String, Object>>) s.users.get(uid).get("depts")) r.add((String) d.get("id"));
        return r;
    }

    /** JMNodes for one confirm node: who confirms (confirmusers) and the executors left without one (unconfirmusers, as JMRole). */
    private Map<String, Object> node(RestServer.Call c, Map<String, Object> node, List<String> doers) {
        Set<String> all = new LinkedHashSet<>();
        List<Object> missing = new ArrayList<>();
        for (String d : doers) {
            Set<String> cs = confirmersFor(c, node, d);
            if (cs.isEmpty() && s.users.containsKey(d)) missing.add(m("id", d, "name", s.users.get(d).get("name"), "members", java.util.Collections.singletonList(s.contact(d))));
            all.addAll(cs);
        }
        if (doers.isEmpty()) all.addAll(confirmersFor(c, node, null));
        List<Object> us = new ArrayList<>();
        for (String uid : all) us.add(s.contact(uid));
        return m("confirmusers", us, "unconfirmusers", missing);
    }

    /** A child (or the batch task itself, as the head of its children) as JMBatchChildTask. */
    private Map<String, Object> render(RestServer.Call c, Map<String, Object> t, Map<String, Object> k) {
        List<Map<String, Object>> kids = kids(c, t);
        Map<String, Object> r = m("id", k.get("id"), "name", t.get("name"), "root_id", t.get("id"), "root_status", t.get("status"),
                "type", 3, "sub_type", num(t, "sub_type"), "schema", k.get("form_data") != null ? k.get("form_data") : t.get("schema"),
                "content", t.get("content"), "attachments", k.get("attachments"));
        List<Object> conf = new ArrayList<>();
        if (k == t) {
            int complete = filter(kids, x -> done((String) x.get("status"))).size();
            for (String uid : confirmers(t)) conf.add(s.user(uid));
            r.putAll(m("status", t.get("status"), "grade", 2, "progress", kids.isEmpty() ? 0 : complete * 100 / kids.size(),
                    "todos_num", kids.size(), "todos_complete_num", complete,
                    "todos_confirmed_num", filter(kids, x -> !"jw_task_unaccept".equals(x.get("status"))).size(),
                    "dept_name", deptName(c, m("_doer", t.get("creator_id"))),
                    "accepts", java.util.Collections.singletonList(s.user((String) t.get("creator_id")))));
        } else {
            for (String uid : SnsApi.set(k, "_confirmers")) conf.add(s.user(uid));
            r.putAll(m("parent_id", t.get("id"), "dept_id", k.get("dept_id"), "dept_name", deptName(c, k), "status", k.get("status"),
                    "grade", 0, "progress", done((String) k.get("status")) ? 100 : 0, "completed_at", k.get("completed_at"),
                    "accept_at", k.get("accept_at"), "confirm_at", k.get("confirm_at"), "memo", k.get("memo"), "workhours", k.get("workhours"),
                    "accepts", java.util.Collections.singletonList(s.user((String) k.get("_doer")))));
        }
        r.put("confirms", conf);
        return r;
    }

    /** One child (id of a child) or the batch task with its children in one tab (status 1 done, 2 to confirm, 3 going, 4 not taken, 0 all). */
    private Map<String, Object> childTask(RestServer.Call c) {
        Map<String, Object> k = s.table(c, "task_children").get(c.get("id", ""));
        if (k != null) {
            Map<String, Object> t = s.table(c, "tasks").get(k.get("root_id"));
            return page(ok("JMChildTask", render(c, t, k)), "JMChildTasks", new ArrayList<>(), c);
        }
        return withRoot(c, t -> {
            int st = c.num("status", 0);
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> x : visibleKids(c, t)) {
                String xs = (String) x.get("status");
                boolean keep = st == 0 || st == 1 && done(xs) || st == 2 && "jw_task_confirm".equals(xs) || st == 4 && "jw_task_unaccept".equals(xs)
                        || st == 3 && !done(xs) && !"jw_task_confirm".equals(xs) && !"jw_task_unaccept".equals(xs);
                if (keep) rows.add(render(c, t, x));
            }
            return page(ok("JMChildTask", render(c, t, t)), "JMChildTasks", rows, c);
        });
    }

    /** The filled forms of a batch task as a table file (CSV, opens in a spreadsheet). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> excel(RestServer.Call c, Map<String, Object> t) {
        StringBuilder sb = new StringBuilder("\uFEFFname,department,status");
        Map<String, Object> schema = (Map<String, Object>) t.get("schema");
        List<Map<String, Object>> items = schema == null || schema.get("schema") == null ? new ArrayList<>() : (List<Map<String, Object>>) schema.get("schema");
        for (Map<String, Object> it : items) sb.append(',').append(csv(it.get("title")));
        sb.append('\n');
        for (Map<String, Object> k : visibleKids(c, t)) {
            sb.append(csv(s.users.get(k.get("_doer")).get("name"))).append(',').append(csv(k.get("dept_name"))).append(',').append(k.get("status"));
            Map<String, Object> f = (Map<String, Object>) k.get("form_data");
            List<Map<String, Object>> vals = f == null || f.get("schema") == null ? new ArrayList<>() : (List<Map<String, Object>>) f.get("schema");
            for (int i = 0; i < items.size(); i++) sb.append(',').append(i < vals.size() ? csv(vals.get(i).get("value")) : "");
            sb.append('\n');
        }
        RestServer.Upload u = new RestServer.Upload();
        u.name = t.get("name") + ".csv";
        u.mime = "text/csv";
        u.bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        return s.saveUpload(c, u);
    }

    private static String csv(Object v) {
        String x = v == null ? "" : String.valueOf(v);
        return x.matches(".*[,\"\n].*") ? "\"" + x.replace("\"", "\"\"") + "\"" : x;
    }

    /** The departments holding the given people, as a tree from the top ones (DeptStructItem); people in no department sit at the top. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> deptsByUids(RestServer.Call c) {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        List<Object> loose = new ArrayList<>();
        Map<String, Map<String, Object>> depts = s.table(c, "depts");
        for (String uid : RestServer.list(c, "uids")) {
            if (!s.users.containsKey(uid)) continue;
            List<Map<String, Object>> ds = (List<Map<String, Object>>) s.users.get(uid).get("depts");
            if (ds.isEmpty()) loose.add(s.contact(uid));
            for (Map<String, Object> d : ds) {
                ((List<Object>) item(items, depts, (String) d.get("id")).get("users")).add(s.contact(uid));
            }
        }
        List<Object> top = new ArrayList<>();
        List<Map<String, Object>> queue = new ArrayList<>(items.values());
        for (int i = 0; i < queue.size(); i++) {
            Map<String, Object> it = queue.get(i);
            String p = (String) it.get("parent_id");
            if (p == null || !depts.containsKey(p)) {
                top.add(it);
                continue;
            }
            if (!items.containsKey(p)) queue.add(item(items, depts, p));
            ((List<Object>) item(items, depts, p).get("depts")).add(it);
        }
        if (!loose.isEmpty()) top.add(m("id", "", "name", s.domains.get(c.domainId).get("name"), "pingyin", "", "parent_id", null, "users", loose, "depts", new ArrayList<>()));
        return ok("JMDeptStructs", top);
    }

    private Map<String, Object> item(Map<String, Map<String, Object>> items, Map<String, Map<String, Object>> depts, String id) {
        return items.computeIfAbsent(id, k -> {
            Map<String, Object> d = depts.getOrDefault(k, m("name", ""));
            return m("id", k, "name", d.get("name"), "pingyin", String.valueOf(d.get("name")).toLowerCase(), "parent_id", d.get("parent_id"),
                    "users", new ArrayList<>(), "depts", new ArrayList<>());
        });
    }
}
