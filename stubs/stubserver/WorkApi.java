// Part of the REST server stand-in (see RestServer): tasks (task/*), their to-dos, schedules, calendars and the
// to-do list (todos/*). Batch tasks and task/prompt are in BatchApi.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.newestFirst;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;
import static stubserver.RestServer.page;

final class WorkApi {
    private final RestServer s;

    private WorkApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        WorkApi a = new WorkApi(s);
        s.on("/api2/task/create2", a::save);
        s.on("/api2/task/update2", a::save);
        s.on("/api2/task/info2", c -> a.withTask(c, false, t -> {
            Map<String, Object> r = a.render(c, t);
            BatchApi.decorate(s, c, r, t);
            return ok("JMTask", r);
        }));
        s.on("/api2/task/tasks", c -> a.lists(c, null));
        s.on("/api2/task/lists2", c -> a.lists(c, c.get("sk", "").toLowerCase()));
        s.on("/api2/task/filter", c -> {
            List<String> cats = RestServer.list(c, "categorys"), acc = RestServer.list(c, "accept_ids"), cre = RestServer.list(c, "creator_ids");
            long from = c.lnum("start_time", 0), to = c.lnum("end_time", 0);
            int type = c.num("type", -1);
            return a.lists(c, null, t -> (type < 0 || type == ((Number) t.get("type")).intValue()) && (cats.isEmpty() || cats.contains(t.get("category")))
                    && (acc.isEmpty() || !java.util.Collections.disjoint(acc, a.set(t, "_accepts")))
                    && (cre.isEmpty() || cre.contains(t.get("creator_id")))
                    && (from <= 0 || ((Number) t.get("plan_complete_at")).longValue() >= from)
                    && (to <= 0 || ((Number) t.get("plan_complete_at")).longValue() <= to));
        });
        s.on("/api2/task/start", c -> a.step(c, false, "jw_task_unaccept", "jw_task_ing", "accept_at"));
        s.on("/api2/task/confirm", c -> a.step(c, false, "jw_task_ing|jw_task_overdue", "jw_task_confirm", "confirm_at"));
        s.on("/api2/task/unconfirm", c -> a.step(c, false, "jw_task_confirm", "jw_task_ing", null));
        s.on("/api2/task/complete", c -> "false".equals(c.get("flag")) ? a.step(c, true, "jw_task_complete|jw_task_overcom", "jw_task_confirm", null)
                : a.step(c, true, "jw_task_confirm|jw_task_ing|jw_task_overdue", "jw_task_complete", "completed_at"));
        s.on("/api2/task/uncomplete", c -> a.step(c, true, "jw_task_confirm|jw_task_complete|jw_task_overcom", "jw_task_ing", null));
        s.on("/api2/task/pause", c -> a.step(c, true, "jw_task_ing|jw_task_overdue|jw_task_unaccept", "jw_task_pause", "pause_at"));
        s.on("/api2/task/restart", c -> a.step(c, true, "jw_task_pause", "jw_task_ing", null));
        s.on("/api2/task/delete", c -> a.withTask(c, true, t -> {
            t.put("del_flag", 1);
            return ok();
        }));
        s.on("/api2/task/follow", c -> a.withTask(c, false, t -> {
            a.set(t, "_watchers").add(c.uid);
            return ok();
        }));
        s.on("/api2/task/unfollow", c -> a.withTask(c, false, t -> {
            a.set(t, "_watchers").remove(c.uid);
            return ok();
        }));
        s.on("/api2/task/categorys", c -> {
            Set<String> cats = new TreeSet<>();
            for (Map<String, Object> t : s.table(c, "tasks").values()) if (t.get("category") != null && !"".equals(t.get("category"))) cats.add((String) t.get("category"));
            return ok("JMCategorys", cats);
        });
        s.on("/api2/task/stat", c -> {
            List<Map<String, Object>> mine = a.mine(c);
            int ing = 0, un = 0, over = 0;
            for (Map<String, Object> t : mine) {
                String st = a.status(t);
                if (st.equals("jw_task_unaccept")) un++;
                else if (st.equals("jw_task_overdue")) over++;
                else if (!st.equals("jw_task_complete") && !st.equals("jw_task_overcom")) ing++;
            }
            int[] me = a.completed(c, c.uid);
            // the share of colleagues who completed fewer tasks, and of those with a lower completion rate
            int colleagues = 0, fewer = 0, lower = 0;
            for (String uid : s.domainUsers(c)) {
                if (uid.equals(c.uid)) continue;
                int[] other = a.completed(c, uid);
                colleagues++;
                if (other[0] < me[0]) fewer++;
                if (other[1] < me[1]) lower++;
            }
            return ok("JMTaskStat", m("executing_num", ing, "unaccept_num", un, "overdue_num", over, "complete_num", me[0],
                    "completepercent", me[1], "completedefeatpercent", colleagues == 0 ? 0 : lower * 100 / colleagues,
                    "totalcompletedefeatpercent", colleagues == 0 ? 0 : fewer * 100 / colleagues));
        });
        s.on("/api2/task/addtodo", c -> a.withTask(c, "app_id", t -> {
            if (!c.has("content")) return error(RestServer.ERR_BAD_PARAM, "empty");
            Map<String, Object> d = s.insert(c, "task_todos", "td", m("task_id", t.get("id"), "content", c.get("content"), "status", 0,
                    "creator_id", c.uid, "doer", s.user(c.uid), "created_at", now(), "complete_at", 0));
            return ok("JMTodo", d);
        }));
        s.on("/api2/task/updatetodo", c -> a.withTodo(c, d -> {
            d.put("content", c.get("content", (String) d.get("content")));
            return ok("JMTodo", d);
        }));
        s.on("/api2/task/completetodo", c -> a.withTodo(c, d -> {
            d.put("status", 1);
            d.put("complete_at", now());
            return ok("JMTodo", d);
        }));
        s.on("/api2/task/uncompletetodo", c -> a.withTodo(c, d -> {
            d.put("status", 0);
            d.put("complete_at", 0);
            return ok("JMTodo", d);
        }));
        s.on("/api2/task/deletetodo", c -> a.withTodo(c, d -> {
            s.table(c, "task_todos").remove(d.get("id"));
            return ok();
        }));
        s.on("/api2/task/todolists", c -> ok("JMTodos", a.todosOf(c, c.get("id", ""))));

        // schedules and calendars
        s.on("/api2/calendar/mycal", c -> {
            List<Object> mine = new ArrayList<>(a.calendars(c)), handled = new ArrayList<>(); // the calendars of those whose calendars I handle
            Map<String, Object> handles = s.table(c, "calendar_handlers").get(c.uid);
            if (handles != null) for (String owner : a.set(handles, "owners")) handled.addAll(a.calendars(c, owner));
            return ok("JMMyCalendars", m("mycalendars", mine, "asscalendars", handled), "mycalendars", mine, "asscalendars", handled);
        });
        s.on("/api2/calendar/list", c -> {
            List<Object> mine = new ArrayList<>(a.calendars(c)), flw = new ArrayList<>(); // colleagues': those holding schedules I added
            for (Map<String, Object> sc : s.table(c, "schedules").values()) {
                Object cal = s.table(c, "calendars").get(sc.get("calendar_id"));
                if (a.set(sc, "_added").contains(c.uid) && cal != null && !mine.contains(cal) && !flw.contains(cal)) flw.add(cal);
            }
            return ok("JMCalendarList", m("mycalendars", mine, "flwcalendars", flw), "mycalendars", mine, "flwcalendars", flw);
        });
        s.on("/api2/schedule/add", c -> {
            if (!c.has("title")) return error(RestServer.ERR_BAD_PARAM, "no title");
            List<Object> remind = new ArrayList<>();
            for (Map<String, Object> r : s.objs(c, "remind"))
                remind.add(m("type", String.valueOf(r.get("type")), "time", ((Number) r.getOrDefault("time", 0)).intValue(), "unit", ((Number) r.getOrDefault("unit", 0)).intValue()));
            Map<String, Object> sc = s.insert(c, "schedules", "sc", m("title", c.get("title"), "description", c.get("description", ""),
                    "type", c.get("type", "0"), "calendar_id", c.get("calendar_id", (String) a.calendars(c).get(0).get("id")),
                    "start_time", c.num("start_time", now()), "end_time", c.num("end_time", c.num("start_time", now()) + 3600),
                    "day_flag", c.num("day_flag", 0), "repeat_flag", 0, "add_flag", 1, "sub_type", 0, "app_type", "jw_app_schedule",
                    "user", s.contact(c.uid), "remind", remind, "_owner", c.uid));
            return ok("JMSchedule", SnsApi.visibleFields(sc));
        });
        s.on("/api2/schedule/list", c -> {
            long from = c.lnum("start_time", 0), to = c.lnum("end_time", Long.MAX_VALUE);
            List<String> cals = RestServer.list(c, "calendar_ids");
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> sc : s.table(c, "schedules").values()) {
                long st = ((Number) sc.get("start_time")).longValue(), en = ((Number) sc.get("end_time")).longValue();
                Map<String, Object> cal = s.table(c, "calendars").get(sc.get("calendar_id")); // the owner of its calendar sees it too
                if (a.set(sc, "_added").contains(c.uid) || c.uid.equals(sc.get("_owner")) || cal != null && c.uid.equals(((Map<?, ?>) cal.get("user")).get("id")))
                    if (en >= from && st < to && (cals.isEmpty() || cals.contains(sc.get("calendar_id")))) r.add(SnsApi.visibleFields(sc));
            }
            // with the tasks due in the span and the events the caller made or joins that touch it
            for (Map<String, Object> t : a.mine(c)) {
                long plan = ((Number) t.get("plan_complete_at")).longValue();
                if (plan >= from && plan < to) r.add(m("id", t.get("id"), "app_id", t.get("id"), "app_type", "jw_app_task", "title", t.get("name"),
                        "sub_type", t.get("type"), "start_time", plan, "end_time", plan, "user", s.contact((String) t.get("creator_id"))));
            }
            for (Map<String, Object> e : s.table(c, "events").values()) {
                long st = ((Number) e.getOrDefault("start_at", 0)).longValue(), en = ((Number) e.getOrDefault("end_at", 0)).longValue();
                boolean mine = c.uid.equals(e.get("_creator")) || ((List<?>) e.getOrDefault("_join", new ArrayList<>())).contains(c.uid);
                if (mine && !Integer.valueOf(4).equals(e.get("status")) && en >= from && st < to)
                    r.add(m("id", e.get("id"), "app_id", e.get("id"), "app_type", "jw_app_events", "title", e.get("name"), "type", e.get("type"),
                            "start_time", st, "end_time", en, "user", s.contact((String) e.get("_creator"))));
            }
            return ok("JMSchedules", r);
        });
        s.on("/api2/schedule/info", c -> {
            Map<String, Object> sc = s.table(c, "schedules").get(c.get("id", ""));
            if (sc == null) return error(RestServer.ERR_NOT_FOUND, "no such schedule");
            Map<String, Object> v = SnsApi.visibleFields(sc); // add_flag: 1 when the schedule is in the caller's calendar
            v.put("add_flag", c.uid.equals(sc.get("_owner")) || a.set(sc, "_added").contains(c.uid) ? 1 : 0);
            return ok("JMSchedule", v);
        });
        s.on("/api2/todayschedule/addschedule", c -> {
            Map<String, Object> sc = s.table(c, "schedules").get(c.get("id", ""));
            if (sc == null) return error(RestServer.ERR_NOT_FOUND, "no such schedule");
            a.set(sc, "_added").add(c.uid);
            return ok();
        });
        s.on("/api2/todayschedule/getschedulelist", c -> {
            long day = c.lnum("schedule_time", now());
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> sc : s.table(c, "schedules").values()) {
                long st = ((Number) sc.get("start_time")).longValue();
                if (c.uid.equals(sc.get("_owner")) && st / 86400 == day / 86400) r.add(SnsApi.visibleFields(sc));
            }
            return ok("JMTodayschedules", r);
        });

        // the to-do list: the unstarted tasks given to the caller, the events they are invited to, the to-dos apps gave them
        s.on("/api2/todos/list", c -> a.todoList(c));
        s.on("/api2/todos/plist", c -> a.todoList(c));
        s.on("/api2/todos/category", c -> { // one per app the caller's to-dos come from: key the app's id, value its name
            List<Object> r = new ArrayList<>();
            Set<Object> seen = new LinkedHashSet<>();
            for (boolean done : new boolean[]{false, true})
                for (Map<String, Object> t : a.todos(c, done)) {
                    Map<?, ?> app = (Map<?, ?>) t.get("appsinfo");
                    if (seen.add(app.get("appid"))) r.add(m("key", app.get("appid"), "value", app.get("name")));
                }
            return ok("JMTodosCategorys", r);
        });
        s.on("/api2/todos/read", c -> {
            a.set(a.todoState(c), "read").add(c.get("id", ""));
            return ok();
        });
        s.on("/api2/todos/ignore", c -> {
            a.set(a.todoState(c), "ignored").add(c.get("id", ""));
            return ok();
        });
    }

    @SuppressWarnings("unchecked")
    private Set<String> set(Map<String, Object> row, String key) {
        return (Set<String>) row.computeIfAbsent(key, k -> new LinkedHashSet<String>());
    }

    /** A task's status with overdue applied from plan_complete_at. */
    private String status(Map<String, Object> t) {
        String st = (String) t.get("status");
        long plan = ((Number) t.get("plan_complete_at")).longValue();
        if (plan > 0 && plan < now() && ("jw_task_ing".equals(st))) return "jw_task_overdue";
        return st;
    }

    private boolean involved(RestServer.Call c, Map<String, Object> t) {
        return c.uid.equals(t.get("creator_id")) || set(t, "_accepts").contains(c.uid) || set(t, "_watchers").contains(c.uid);
    }

    private List<Map<String, Object>> mine(RestServer.Call c) {
        return mine(c, "0");
    }

    /** A user's completed tasks in the caller's domain: their number and their share of all the user's tasks, in percent. */
    private int[] completed(RestServer.Call c, String uid) {
        RestServer.Call as = new RestServer.Call();
        as.uid = uid;
        as.domainId = c.domainId;
        List<Map<String, Object>> all = mine(as);
        int done = filter(all, t -> status(t).equals("jw_task_complete") || status(t).equals("jw_task_overcom")).size();
        return new int[]{done, all.isEmpty() ? 0 : done * 100 / all.size()};
    }

    /** The tasks of a list flag: 0 all the caller is in, 1 given to them, 2 made by them, 3 followed; 4 the deleted ones. */
    private List<Map<String, Object>> mine(RestServer.Call c, String flag) {
        return filter(newestFirst(s.table(c, "tasks").values()), t -> involved(c, t) && ((Number) t.get("del_flag")).intValue() == ("4".equals(flag) ? 1 : 0)
                && ("1".equals(flag) ? set(t, "_accepts").contains(c.uid) : "2".equals(flag) ? c.uid.equals(t.get("creator_id"))
                : !"3".equals(flag) || set(t, "_watchers").contains(c.uid)));
    }

    private Map<String, Object> render(RestServer.Call c, Map<String, Object> t) {
        Map<String, Object> r = SnsApi.visibleFields(t);
        List<Object> acc = new ArrayList<>(), wat = new ArrayList<>();
        for (String id : set(t, "_accepts")) if (s.users.containsKey(id)) acc.add(s.user(id));
        for (String id : set(t, "_watchers")) if (s.users.containsKey(id)) wat.add(s.user(id));
        List<Map<String, Object>> todos = todosOf(c, (String) t.get("id"));
        r.putAll(m("status", status(t), "accepts", acc, "accept_num", acc.size(), "watchers", wat,
                "isfollow", set(t, "_watchers").contains(c.uid) ? 1 : 0, "creator", s.user((String) t.get("creator_id")),
                "todos_num", todos.size(), "todos_complete_num", filter(todos, d -> ((Number) d.get("status")).intValue() == 1).size()));
        return r;
    }

    private List<Map<String, Object>> todosOf(RestServer.Call c, String taskId) {
        return filter(s.table(c, "task_todos").values(), d -> taskId.equals(d.get("task_id")));
    }

    /** Creates (no id) or updates (id) a task from the app's upload parameters. */
    private Map<String, Object> save(RestServer.Call c) {
        Map<String, Object> t;
        if (c.has("id")) {
            t = s.table(c, "tasks").get(c.get("id"));
            if (t == null) return error(RestServer.ERR_NOT_FOUND, "no such task");
            if (!c.uid.equals(t.get("creator_id"))) return error(RestServer.ERR_DENIED, "not yours");
        } else {
            if (!c.has("name")) return error(RestServer.ERR_BAD_PARAM, "no name");
            List<Object> nodes = c.num("type", 0) == 3 ? BatchApi.unconfirmed(s, c) : null;
            if (nodes != null) return ok("JMNodes", nodes);
            t = s.insert(c, "tasks", "t", m("status", "jw_task_unaccept", "created_at", now(), "creator_id", c.uid, "del_flag", 0,
                    "attachments", new ArrayList<>(), "progress", 0, "plan_complete_at", 0L, "confirm_at", 0, "pause_at", 0,
                    "completed_at", 0, "accept_at", 0, "type", c.num("type", 0), "sub_type", c.num("sub_type", 0), "desc", "", "level", "", "category", "", "space", ""));
        }
        for (String k : new String[]{"name", "desc", "level", "category", "content"}) if (c.p.containsKey(k)) t.put(k, c.get(k));
        if (c.has("plan_complete_at")) t.put("plan_complete_at", c.lnum("plan_complete_at", 0));
        if (c.has("tags")) {
            List<String> tags = new ArrayList<>();
            for (Map<String, Object> o : s.objs(c, "tags")) tags.add(String.valueOf(o.get("name")));
            t.put("tags", c.get("tags").startsWith("[") ? String.join(",", tags) : c.get("tags"));
        }
        Set<String> given = new LinkedHashSet<>();
        if (c.has("accepts")) {
            given.addAll(BatchApi.accepts(s, c));
            given.removeAll(set(t, "_accepts"));
            set(t, "_accepts").clear();
            set(t, "_accepts").addAll(BatchApi.accepts(s, c));
        }
        if (c.has("watchers") || c.has("watcher")) {
            set(t, "_watchers").clear();
            set(t, "_watchers").addAll(RestServer.list(c, c.has("watchers") ? "watchers" : "watcher"));
        }
        List<Object> atts = new ArrayList<>();
        @SuppressWarnings("unchecked") List<Object> old = (List<Object>) t.get("attachments");
        atts.addAll(old);
        for (RestServer.Upload u : c.files) atts.add(s.saveUpload(c, u));
        t.put("attachments", atts);
        t.put("updated_at", now());
        if (((Number) t.get("type")).intValue() == 3) BatchApi.spread(s, c, t);
        for (String uid : given) tellTodos(c, uid);
        Map<String, Object> r = render(c, t);
        BatchApi.decorate(s, c, r, t);
        return ok("JMTask", r);
    }

    private Map<String, Object> lists(RestServer.Call c, String keyword) {
        return lists(c, keyword, t -> true);
    }

    /** JMTasks: a = going, b = not started, c = done; each a page (rec.pageno is the page asked for, from 0). */
    private Map<String, Object> lists(RestServer.Call c, String keyword, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> a = new ArrayList<>(), b = new ArrayList<>(), d = new ArrayList<>();
        String want = c.get("status", "");
        for (Map<String, Object> t : mine(c, c.get("flag", "0"))) {
            if (!keep.test(t)) continue;
            if (keyword != null && !String.valueOf(t.get("name")).toLowerCase().contains(keyword)) continue;
            String st = status(t);
            if (st.equals("jw_task_unaccept")) b.add(render(c, t));
            else if (st.equals("jw_task_complete") || st.equals("jw_task_overcom")) d.add(render(c, t));
            else a.add(render(c, t));
        }
        return ok("JMTasks", m("a", abc(c, a, want.isEmpty() || "1".equals(want)), "b", abc(c, b, want.isEmpty() || "2".equals(want)),
                "c", abc(c, d, want.isEmpty() || "3".equals(want))));
    }

    private Map<String, Object> abc(RestServer.Call c, List<Map<String, Object>> l, boolean on) {
        Map<String, Object> r = page(ok(), "objects", on ? l : new ArrayList<>(), c);
        int no = Math.max(0, c.num("pageno", 0));
        return m("rec", m("pageno", no, "pagesize", Math.max(1, c.num("pagesize", 20)), "num", on ? l.size() : 0), "objects", r.get("objects"));
    }

    interface TaskOp {
        Map<String, Object> run(Map<String, Object> t);
    }

    private Map<String, Object> withTask(RestServer.Call c, boolean creatorOnly, TaskOp op) {
        return withTask(c, "id", t -> creatorOnly && !c.uid.equals(t.get("creator_id")) ? error(RestServer.ERR_DENIED, "not yours") : op.run(t));
    }

    private Map<String, Object> withTask(RestServer.Call c, String param, TaskOp op) {
        String id = c.get(param, "");
        if (id.isEmpty() && c.has("ids")) id = RestServer.list(c, "ids").get(0);
        Map<String, Object> t = s.table(c, "tasks").get(id);
        if (t == null || ((Number) t.get("del_flag")).intValue() != 0) return error(RestServer.ERR_DELETED, "no such task");
        return op.run(t);
    }

    /** Moves each task named by id/ids from one of the from statuses (a|b) to the given one. */
    private Map<String, Object> step(RestServer.Call c, boolean creatorOnly, String from, String to, String stamp) {
        List<String> ids = RestServer.list(c, "ids");
        if (c.has("id")) ids.add(c.get("id"));
        if (ids.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no id");
        for (String id : ids) {
            Map<String, Object> t = s.table(c, "tasks").get(id);
            if (t == null) t = s.table(c, "task_children").get(id);
            if (t == null) return error(RestServer.ERR_DELETED, "no such task");
            if (creatorOnly ? !c.uid.equals(t.get("creator_id")) && !set(t, "_confirmers").contains(c.uid) : !involved(c, t))
                return error(RestServer.ERR_DENIED, "not allowed");
            if (!("|" + from + "|").contains("|" + status(t) + "|")) return error(RestServer.ERR_BAD_PARAM, "task is " + status(t));
            String st = to;
            long plan = ((Number) t.get("plan_complete_at")).longValue();
            if (to.equals("jw_task_complete") && plan > 0 && plan < now()) st = "jw_task_overcom";
            t.put("status", st);
            if (stamp != null) t.put(stamp, now());
            if (c.has("memo")) t.put("memo", c.get("memo"));
            if (c.has("comment")) t.put("comment", c.get("comment")); // the rating given with the confirmation
            if (c.has("workhours")) t.put("workhours", c.get("workhours"));
            if (c.has("formdata")) t.put("form_data", s.gson.fromJson(c.get("formdata"), Map.class));
            for (RestServer.Upload u : c.files) {
                @SuppressWarnings("unchecked") List<Object> atts = (List<Object>) t.get("attachments");
                atts.add(s.saveUpload(c, u));
            }
            t.put("updated_at", now());
            if (t.containsKey("root_id")) BatchApi.rollUp(s, c, t);
        }
        return ok();
    }

    interface TodoOp {
        Map<String, Object> run(Map<String, Object> d);
    }

    private Map<String, Object> withTodo(RestServer.Call c, TodoOp op) {
        Map<String, Object> d = s.table(c, "task_todos").get(c.get("id", ""));
        return d == null ? error(RestServer.ERR_NOT_FOUND, "no such to-do") : op.run(d);
    }

    private List<Map<String, Object>> calendars(RestServer.Call c) {
        return calendars(c, c.uid);
    }

    /** A user's calendars; the first call makes their own. */
    private List<Map<String, Object>> calendars(RestServer.Call c, String uid) {
        List<Map<String, Object>> mine = filter(s.table(c, "calendars").values(), k -> uid.equals(((Map<?, ?>) k.get("user")).get("id")));
        if (mine.isEmpty()) {
            mine.add(s.insert(c, "calendars", "cal", m("name", s.users.get(uid).get("name"), "share_scope", "private", "type", "0",
                    "color", "3f8fd2", "user", s.contact(uid))));
        }
        return mine;
    }

    private Map<String, Object> todoState(RestServer.Call c) {
        return s.table(c, "todo_state").computeIfAbsent(c.uid, k -> m("id", k));
    }

    /** An app's id, name and logo as a to-do's appsinfo: a collaboration app (jwapps) or an app account (appaccounts). */
    private Map<String, Object> appInfo(RestServer.Call c, String table, String id) {
        Map<String, Object> app = s.table(c, table).get(id);
        return m("appid", id, "name", app == null ? id : app.get("name"), "logo", app == null ? null : app.get("logo"));
    }

    /** The tasks given to the caller that they have not taken yet (done false) or have taken (done true), for a
     *  batch task by their own child; the events they are invited to that they have not answered yet (done: joined
     *  or declined); the to-dos app accounts gave them (never done here). flag 3 marks a batch task. */
    private List<Map<String, Object>> todos(RestServer.Call c, boolean done) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> t : mine(c)) {
            if (!set(t, "_accepts").contains(c.uid)) continue;
            boolean batch = ((Number) t.get("type")).intValue() == 3;
            String st = status(t);
            if (batch) for (Map<String, Object> k : s.table(c, "task_children").values())
                if (t.get("id").equals(k.get("root_id")) && c.uid.equals(k.get("_doer"))) st = (String) k.get("status");
            if ("jw_task_unaccept".equals(st) == done) continue;
            if (set(todoState(c), "ignored").contains(t.get("id"))) continue;
            r.add(m("id", t.get("id"), "domain_id", c.domainId, "title", t.get("name"), "desc", t.get("desc"), "appid", t.get("id"), "flag", batch ? 3 : 0,
                    "app_type", "jw_app_task", "status", done ? 1 : 0, "read_flag", set(todoState(c), "read").contains(t.get("id")) ? 1 : 0,
                    "created_at", t.get("created_at"), "updated_at", t.get("updated_at"), "userinfo", s.contact((String) t.get("creator_id")),
                    "appsinfo", appInfo(c, "jwapps", "jw_app_task")));
        }
        for (Map<String, Object> e : s.table(c, "events").values()) {
            if (!((List<?>) e.getOrDefault("_invited", new ArrayList<>())).contains(c.uid) || Integer.valueOf(4).equals(e.get("status"))) continue;
            boolean answered = ((List<?>) e.getOrDefault("_join", new ArrayList<>())).contains(c.uid) || ((List<?>) e.getOrDefault("_reject", new ArrayList<>())).contains(c.uid);
            if (answered != done || set(todoState(c), "ignored").contains(e.get("id"))) continue;
            r.add(m("id", e.get("id"), "domain_id", c.domainId, "title", e.get("name"), "desc", e.getOrDefault("description", ""), "appid", e.get("id"), "flag", 0,
                    "app_type", "jw_app_events", "status", done ? 1 : 0, "read_flag", set(todoState(c), "read").contains(e.get("id")) ? 1 : 0,
                    "created_at", e.get("created_at"), "updated_at", e.get("updated_at"), "userinfo", s.contact((String) e.get("_creator")),
                    "appsinfo", appInfo(c, "jwapps", "jw_app_events")));
        }
        for (Map<String, Object> d : s.table(c, "app_todos").values()) {
            if (done || !c.uid.equals(d.get("uid")) || set(todoState(c), "ignored").contains(d.get("id"))) continue;
            r.add(m("id", d.get("id"), "domain_id", c.domainId, "title", d.get("title"), "desc", d.get("desc"), "appid", d.get("app_id"), "url", d.get("url"),
                    "flag", 0, "app_type", "jw_n_application", "status", 0, "read_flag", set(todoState(c), "read").contains(d.get("id")) ? 1 : 0,
                    "created_at", d.get("created_at"), "updated_at", d.get("created_at"), "appsinfo", appInfo(c, "appaccounts", (String) d.get("app_id"))));
        }
        return r;
    }

    /** Tells a user given a task the number of their unread to-dos (141, as the app's to-do notice reads it). */
    private void tellTodos(RestServer.Call c, String uid) {
        if (!s.users.containsKey(uid)) return;
        RestServer.Call them = new RestServer.Call();
        them.uid = uid;
        them.domainId = c.domainId;
        int unread = filter(todos(them, false), d -> ((Number) d.get("read_flag")).intValue() == 0).size();
        MoreApi.tell(s, "system", uid, "A task was given to you", "jwmsg", m("code", 141, "todos", m("unread_num", unread)));
    }

    /** A page of the to-dos of the status, of the apps given as type (category keys; all when none), oldest first
     *  when sort is 1, else newest first (by created_at, then by the order they were made in). */
    private Map<String, Object> todoList(RestServer.Call c) {
        List<String> types = RestServer.list(c, "type");
        List<Map<String, Object>> l = filter(todos(c, "1".equals(c.get("status", "0"))), t -> types.isEmpty() || types.contains(((Map<?, ?>) t.get("appsinfo")).get("appid")));
        l.sort(java.util.Comparator.comparingLong((Map<String, Object> t) -> ((Number) t.get("created_at")).longValue())
                .thenComparingLong(t -> Long.parseLong(String.valueOf(t.get("id")).replaceAll("\\D", ""))));
        if (!"1".equals(c.get("sort"))) java.util.Collections.reverse(l);
        return page(ok(), "JMTodoLists", l, c);
    }
}
