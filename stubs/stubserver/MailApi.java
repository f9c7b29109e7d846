// Part of the REST server stand-in (see RestServer): mail (mail/*). The server is the mail host of its own
// accounts: a mail to an account's address lands in that account's inbox, other addresses go to the outbox.
// Each account keeps its own copy of a mail (table "mails" of its first domain); the copies of one message share
// _msg, and the mails of one conversation share im_id. Box flags are kept on the copies.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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

final class MailApi {
    private final RestServer s;
    /** _msg -> comments on that message, oldest first */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();

    private MailApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        MailApi a = new MailApi(s);
        s.on("/api2/mail/check", c -> {
            Map<String, Object> set = a.own(c.uid, "mail_settings").get(c.uid);
            return ok("JMMailcheck", m("type", set == null ? "0" : String.valueOf(set.get("type")),
                    "issync", set == null ? 0 : 1, "issetting", set == null ? 0 : 1));
        });
        s.on("/api2/mail/setting", a::setting);
        s.on("/api2/mail/getsetting", c -> ok("JMmailset", a.own(c.uid, "mail_settings").get(c.uid)));
        s.on("/api2/mail/removesetting", c -> {
            a.own(c.uid, "mail_settings").remove(c.uid);
            return ok();
        });
        s.on("/api2/mail/signature", c -> ok("JMSign", a.signature(c.uid)));
        s.on("/api2/mail/boxinfo", c -> {
            Map<String, Object> counts = new LinkedHashMap<>();
            String[] keys = {"inboxcount", "sentcount", "draftcount", "markedcount", "deletecount", "snoozedcount", "donecount"};
            int[] types = {1, 2, 3, 4, 5, 7, 8};
            for (int i = 0; i < keys.length; i++) counts.put(keys[i], a.list(c.uid, types[i], null).size());
            counts.put("mailtags", a.categories(c.uid));
            return ok("JMMailbox", counts);
        });
        s.on("/api2/mail/all", c -> {
            String q = c.get("searchstr", "").toLowerCase();
            List<Object> r = new ArrayList<>();
            for (List<Map<String, Object>> t : a.list(c.uid, c.num("type", 1), c.get("category"))) {
                if (q.isEmpty() || a.matches(t, q)) r.add(a.thread(t, c.num("type", 1), false));
            }
            return page(ok(), "JMmails", r, c);
        });
        s.on("/api2/mail/list", c -> {
            List<Map<String, Object>> t = a.conversation(c.uid, c.get("im_id", ""));
            return t.isEmpty() ? error(RestServer.ERR_NOT_FOUND, "no such mail") : ok("JMmail", a.thread(t, a.typeOf(t), true));
        });
        s.on("/api2/mail/info", c -> a.withMail(c, ml -> {
            Map<String, Object> r = a.render(ml);
            r.put("list", java.util.Collections.singletonList(a.render(ml)));
            return ok("JMmail", r);
        }));
        s.on("/api2/mail/read", c -> a.withMail(c, ml -> {
            ml.put("read_flag", 1);
            return ok();
        }));
        s.on("/api2/mail/readall", c -> a.each(c, ml -> ml.put("read_flag", 1)));
        s.on("/api2/mail/star", c -> a.each(c, ml -> ml.put("star", "1".equals(c.get("star")) ? 1 : 0)));
        s.on("/api2/mail/complete", c -> a.each(c, ml -> {
            ml.put("_done", c.num("type", 0) == 1 ? 0 : 1);
            ml.put("snoozed_at", 0);
        }));
        s.on("/api2/mail/snooze", c -> {
            long t = c.lnum("time", 0);
            if (t <= now()) return error(RestServer.ERR_BAD_PARAM, "time has passed");
            return a.each(c, ml -> {
                ml.put("snoozed_at", t);
                ml.put("_done", 0);
            });
        });
        s.on("/api2/mail/move", c -> {
            if (!a.own(c.uid, "mail_categories").containsKey(c.get("category_id", ""))) return error(RestServer.ERR_NOT_FOUND, "no such category");
            return a.each(c, ml -> ml.put("_category", c.get("category_id")));
        });
        s.on("/api2/mail/toinbox", c -> a.each(c, ml -> {
            ml.putAll(m("_category", null, "_done", 0, "snoozed_at", 0, "remove_flag", 0));
        }));
        s.on("/api2/mail/remove", c -> {
            for (String im : RestServer.list(c, "im_id")) {
                List<Map<String, Object>> t = a.conversation(c.uid, im);
                boolean gone = !t.isEmpty() && filter(t, ml -> ((Number) ml.get("remove_flag")).intValue() == 0).isEmpty();
                for (Map<String, Object> ml : t) {
                    if (gone) a.mails(c.uid).remove(ml.get("id"));
                    else ml.put("remove_flag", 1);
                }
            }
            return ok();
        });
        s.on("/api2/mail/setempty", c -> {
            a.mails(c.uid).values().removeIf(ml -> c.uid.equals(ml.get("_owner")) && ((Number) ml.get("remove_flag")).intValue() == 1);
            return ok();
        });
        s.on("/api2/mail/removedraft", c -> {
            for (String id : RestServer.list(c, "id")) {
                Map<String, Object> ml = a.mails(c.uid).get(id);
                if (ml != null && c.uid.equals(ml.get("_owner")) && "draft".equals(ml.get("_box"))) a.mails(c.uid).remove(id);
            }
            return ok();
        });
        s.on("/api2/mail/addcategory", c -> {
            String name = c.get("name", "");
            if (name.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no name");
            for (Map<String, Object> k : a.categories(c.uid)) if (name.equals(k.get("name"))) return error(RestServer.ERR_BAD_PARAM, "category exists");
            String[] colors = {"e57373", "64b5f6", "81c784", "ffb74d", "ba68c8", "4db6ac"}; // the app puts the "#" before it
            String id = s.newId("mc");
            Map<String, Object> k = m("id", id, "name", name, "color", colors[a.categories(c.uid).size() % colors.length], "_owner", c.uid);
            a.own(c.uid, "mail_categories").put(id, k);
            return ok("JMmailcategory", SnsApi.visibleFields(k));
        });
        s.on("/api2/mail/rule", c -> {
            String email = c.get("email", "").toLowerCase(), cat = c.get("category_id", "");
            if (email.isEmpty() || !a.own(c.uid, "mail_categories").containsKey(cat)) return error(RestServer.ERR_BAD_PARAM, "bad rule");
            a.own(c.uid, "mail_rules").put(c.uid + "|" + email, m("id", c.uid + "|" + email, "email", email, "category_id", cat));
            for (Map<String, Object> ml : a.mine(c.uid)) if ("inbox".equals(ml.get("_box")) && email.equals(a.from(ml))) ml.put("_category", cat);
            return ok();
        });
        s.on("/api2/mail/syncmailnums", c -> {
            int n = filter(a.mine(c.uid), ml -> Boolean.FALSE.equals(ml.get("_synced"))).size();
            return ok("JMMailsyncnums", String.valueOf(n));
        });
        s.on("/api2/mail/sync", c -> {
            for (Map<String, Object> ml : a.mine(c.uid)) {
                if (!Boolean.FALSE.equals(ml.get("_synced"))) continue;
                ml.put("_synced", true);
                return ok("JMmail", a.render(ml));
            }
            return ok();
        });
        s.on("/api2/mail/suggest", c -> ok("JMUsers", a.suggest(c)));
        s.on("/api2/mail/share", c -> {
            List<Map<String, Object>> t = a.conversation(c.uid, c.get("im_id", ""));
            if (t.isEmpty()) return error(RestServer.ERR_NOT_FOUND, "no such mail");
            List<Object> to = new ArrayList<>();
            for (Map<String, Object> o : s.objs(c, "share_objs")) {
                String uid = s.users.containsKey(String.valueOf(o.get("id"))) ? String.valueOf(o.get("id")) : s.byEmail(String.valueOf(o.get("email")));
                if (uid == null || uid.equals(c.uid)) continue;
                to.add(a.addr((String) s.users.get(uid).get("email")));
                for (Map<String, Object> ml : t) {
                    Map<String, Object> base = SnsApi.visibleFields(ml);
                    base.remove("bcc");
                    a.copy(uid, base, "inbox", (String) ml.get("im_id"), (String) ml.get("_msg"), 0);
                }
            }
            for (Map<String, Object> ml : t) {
                @SuppressWarnings("unchecked") List<Object> sh = (List<Object>) ml.get("share_objs");
                sh.addAll(to);
            }
            return ok();
        });
        s.on("/api2/mail/send", c -> a.send(c, "sent"));
        s.on("/api2/mail/reply", c -> a.send(c, "sent"));
        s.on("/api2/mail/drafe", c -> a.send(c, "draft"));
        s.on("/api2/mail/comment", a::comment);
    }

    // ---- storage ----

    @SuppressWarnings("unchecked")
    private String home(String uid) {
        List<Map<String, Object>> ds = (List<Map<String, Object>>) s.users.get(uid).get("domain");
        return ds.isEmpty() ? s.defaultDomain : (String) ds.get(0).get("id");
    }

    /** A table of the account's first domain (mail is per account, whichever domain the app has open). */
    private Map<String, Map<String, Object>> own(String uid, String table) {
        return s.tables(home(uid)).computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private Map<String, Map<String, Object>> mails(String uid) {
        return own(uid, "mails");
    }

    private List<Map<String, Object>> mine(String uid) {
        return filter(mails(uid).values(), ml -> uid.equals(ml.get("_owner")));
    }

    private List<Map<String, Object>> categories(String uid) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> k : own(uid, "mail_categories").values()) if (uid.equals(k.get("_owner"))) r.add(SnsApi.visibleFields(k));
        return r;
    }

    /** The account's copies in one conversation, oldest first (drafts left out). */
    private List<Map<String, Object>> conversation(String uid, String imId) {
        return filter(mine(uid), ml -> imId.equals(ml.get("im_id")) && !"draft".equals(ml.get("_box")));
    }

    /** Whether a search word is in the subject, text or addresses of a mail of the conversation. */
    private boolean matches(List<Map<String, Object>> t, String q) {
        for (Map<String, Object> ml : t) {
            String hay = ml.get("subject") + " " + ml.get("text") + " " + ml.get("sender") + " " + ml.get("recipient") + " " + ml.get("cc");
            if (hay.toLowerCase().contains(q)) return true;
        }
        return false;
    }

    private static int num(Map<String, Object> ml, String k) {
        Object v = ml.get(k);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** The box a conversation is shown in, as the app's list types: 1 inbox, 2 sent, 5 deleted, 7 snoozed, 8 done. */
    private int typeOf(List<Map<String, Object>> t) {
        Map<String, Object> last = t.get(t.size() - 1);
        if (num(last, "remove_flag") == 1) return 5;
        if (((Number) last.get("snoozed_at")).longValue() > now()) return 7;
        if (num(last, "_done") == 1) return 8;
        for (Map<String, Object> ml : t) if ("inbox".equals(ml.get("_box"))) return 1;
        return 2;
    }

    /** The conversations (or drafts, type 3) of one list, newest first: 1 inbox (or one category), 2 sent,
     *  3 drafts, 4 starred, 5 deleted, 7 snoozed, 8 done. */
    private List<List<Map<String, Object>>> list(String uid, int type, String category) {
        List<List<Map<String, Object>>> r = new ArrayList<>();
        if (type == 3) {
            for (Map<String, Object> ml : mine(uid)) if ("draft".equals(ml.get("_box"))) r.add(java.util.Collections.singletonList(ml));
        } else {
            Map<String, List<Map<String, Object>>> byIm = new LinkedHashMap<>();
            for (Map<String, Object> ml : mine(uid)) if (!"draft".equals(ml.get("_box"))) byIm.computeIfAbsent((String) ml.get("im_id"), k -> new ArrayList<>()).add(ml);
            for (List<Map<String, Object>> t : byIm.values()) {
                Map<String, Object> last = t.get(t.size() - 1);
                int box = typeOf(t);
                boolean keep;
                if (type == 1) keep = box == 1 && (category == null || category.isEmpty() ? last.get("_category") == null : category.equals(last.get("_category")));
                else if (type == 2) keep = box != 5 && !filter(t, ml -> "sent".equals(ml.get("_box"))).isEmpty();
                else if (type == 4) keep = box != 5 && !filter(t, ml -> num(ml, "star") == 1).isEmpty();
                else keep = box == type;
                if (keep) r.add(t);
            }
        }
        java.util.Collections.reverse(r);
        r.sort(Comparator.comparingLong((List<Map<String, Object>> t) -> ((Number) t.get(t.size() - 1).get("updated_at")).longValue()).reversed());
        return r;
    }

    /** A conversation as one JMmail: its newest mail, with counts (and all its mails when full). */
    private Map<String, Object> thread(List<Map<String, Object>> t, int type, boolean full) {
        Map<String, Object> r = render(t.get(t.size() - 1));
        int unread = 0, atts = 0, star = 0;
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> ml : t) {
            if (num(ml, "read_flag") == 0) unread++;
            if (num(ml, "star") == 1) star = 1;
            atts += ((List<?>) ml.get("attaches_list")).size();
            if (full) all.add(render(ml));
        }
        r.putAll(m("unread_num", unread, "emails_num", t.size(), "star", star, "type", type, "attaches_num", atts));
        if (full) r.put("list", all);
        return r;
    }

    private Map<String, Object> render(Map<String, Object> ml) {
        Map<String, Object> r = SnsApi.visibleFields(ml);
        List<Map<String, Object>> ks = comments.getOrDefault(ml.get("_msg"), new ArrayList<>());
        Map<String, Object> cat = ml.get("_category") == null ? null : own((String) ml.get("_owner"), "mail_categories").get(ml.get("_category"));
        r.putAll(m("comments", ks, "comments_num", ks.size(), "color", cat == null ? "" : cat.get("color"),
                "attach_flag", ((List<?>) ml.get("attaches_list")).isEmpty() ? 0 : 1, "attaches_num", ((List<?>) ml.get("attaches_list")).size(),
                "type", "draft".equals(ml.get("_box")) ? 3 : "sent".equals(ml.get("_box")) ? 2 : 1, "uid", ml.get("_owner")));
        return r;
    }

    interface MailOp {
        Map<String, Object> run(Map<String, Object> ml);
    }

    private Map<String, Object> withMail(RestServer.Call c, MailOp op) {
        Map<String, Object> ml = mails(c.uid).get(c.get("id", ""));
        if (ml == null || !c.uid.equals(ml.get("_owner"))) return error(RestServer.ERR_NOT_FOUND, "no such mail");
        return op.run(ml);
    }

    /** Applies a change to every mail of the conversations named by im_id (one id or a JSON list). */
    private Map<String, Object> each(RestServer.Call c, java.util.function.Consumer<Map<String, Object>> op) {
        int n = 0;
        for (String im : RestServer.list(c, "im_id")) {
            for (Map<String, Object> ml : conversation(c.uid, im)) {
                op.accept(ml);
                n++;
            }
        }
        return n == 0 ? error(RestServer.ERR_NOT_FOUND, "no such mail") : ok();
    }

    // ---- addresses ----

    /** An address as JMUser: the account when it is one of this server's, else name and email. */
    private Map<String, Object> addr(String email) {
        String uid = s.byEmail(email);
        if (uid == null) return m("id", "", "name", email.contains("@") ? email.substring(0, email.indexOf('@')) : email, "email", email, "type", "jw_n_user");
        Map<String, Object> u = s.users.get(uid);
        return m("id", uid, "name", u.get("name"), "email", u.get("email"), "avatar", u.get("avatar"), "type", "jw_n_user");
    }

    private List<Object> addrs(RestServer.Call c, String k, Set<String> all) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> o : s.objs(c, k)) {
            String e = String.valueOf(o.get("email")).trim();
            if (e.isEmpty() || "null".equals(e)) continue;
            r.add(addr(e));
            all.add(e.toLowerCase());
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private String from(Map<String, Object> ml) {
        List<Map<String, Object>> snd = (List<Map<String, Object>>) ml.get("sender");
        return snd.isEmpty() ? "" : String.valueOf(snd.get(0).get("email")).toLowerCase();
    }

    /** People the account mailed with (most recent first), then the colleagues of its domain, as GlobalContact. */
    @SuppressWarnings("unchecked")
    private List<Object> suggest(RestServer.Call c) {
        Set<String> emails = new LinkedHashSet<>();
        List<Map<String, Object>> mine = mine(c.uid);
        java.util.Collections.reverse(mine);
        for (Map<String, Object> ml : mine) {
            for (String k : new String[]{"sender", "recipient", "cc"})
                for (Map<String, Object> u : (List<Map<String, Object>>) ml.get(k)) emails.add(String.valueOf(u.get("email")));
        }
        for (String id : s.domainUsers(c)) emails.add((String) s.users.get(id).get("email"));
        emails.remove(s.users.get(c.uid).get("email"));
        List<Object> r = new ArrayList<>();
        for (String e : emails) {
            String uid = s.byEmail(e);
            r.add(uid != null ? s.contact(uid) : m("id", "", "type", "jw_n_user", "name", addr(e).get("name"), "email", e));
        }
        return r;
    }

    // ---- sending ----

    private String signature(String uid) {
        Map<String, Object> set = own(uid, "mail_settings").get(uid);
        if (set != null && set.get("signature") != null && !"".equals(set.get("signature"))) return (String) set.get("signature");
        return "--<br>" + s.users.get(uid).get("name");
    }

    /** Saves the mail account; the server checks it against the account (its address and password). */
    private Map<String, Object> setting(RestServer.Call c) {
        String user = c.get("user", "");
        if (!user.equalsIgnoreCase((String) s.users.get(c.uid).get("email")) || !s.checkPassword(c.uid, c.p.get("password")))
            return error(RestServer.ERR_BAD_PASSWORD, "mail login failed");
        Map<String, Object> old = own(c.uid, "mail_settings").get(c.uid);
        Map<String, Object> set = m("id", c.uid, "user", user, "password", c.p.get("password"), "type", c.num("type", 1),
                "status", c.num("status", 1), "pop3", c.get("pop3", ""), "smtp", c.get("smtp", ""), "port", c.num("port", 0),
                "sport", c.num("sport", 0), "ssl_mode", c.num("ssl_mode", 0), "domain", c.get("domain", ""), "nickname", c.get("nickname", ""),
                "endpoint", c.get("endpoint", ""), "description", c.get("description", ""), "save_backup", c.num("save_backup", 0),
                "signature", c.get("signature", old == null ? "" : (String) old.get("signature")), "issetting", 1);
        own(c.uid, "mail_settings").put(c.uid, set);
        return ok("JMmailset", set);
    }

    /** Makes an account's copy of a message. */
    private Map<String, Object> copy(String owner, Map<String, Object> base, String box, String imId, String msg, int read) {
        String id = s.newId("ml");
        Map<String, Object> r = m("id", id);
        r.putAll(base);
        r.put("id", id);
        r.put("share_objs", new ArrayList<>(base.containsKey("share_objs") ? (List<?>) base.get("share_objs") : new ArrayList<>()));
        String cat = null;
        if ("inbox".equals(box)) {
            Map<String, Object> rule = own(owner, "mail_rules").get(owner + "|" + from(base));
            if (rule != null && own(owner, "mail_categories").containsKey(rule.get("category_id"))) cat = (String) rule.get("category_id");
        }
        r.putAll(m("im_id", imId, "read_flag", read, "star", 0, "snoozed_at", 0, "remove_flag", 0, "_owner", owner, "_box", box,
                "_msg", msg, "_done", 0, "_category", cat, "_synced", !"inbox".equals(box)));
        mails(owner).put(id, r);
        if ("inbox".equals(box)) MoreApi.tell(s, "system", owner, "New mail", "status", m("code", 201)); // the app syncs its inbox
        return r;
    }

    /** send / reply (box "sent": delivered to every address) and drafe (box "draft": kept by the sender only). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> send(RestServer.Call c, String box) {
        boolean draft = "draft".equals(box);
        Set<String> to = new LinkedHashSet<>();
        List<Object> rcp = addrs(c, "recipient", to), cc = addrs(c, "cc", to), bcc = addrs(c, "bcc", to);
        if (!draft && to.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no recipient");
        String imId = null;
        if (c.has("id") && !draft) {
            Map<String, Object> orig = mails(c.uid).get(c.get("id"));
            if (orig == null || !c.uid.equals(orig.get("_owner"))) return error(RestServer.ERR_NOT_FOUND, "no such mail");
            imId = (String) orig.get("im_id");
        }
        if (imId == null) imId = s.newId("im");
        List<Object> atts = new ArrayList<>();
        for (Map<String, Object> o : s.objs(c, "attaches_list")) {
            Map<String, Object> f = s.table(c, "files").get(String.valueOf(o.get("id")));
            if (f != null) atts.add(SnsApi.visibleFields(f));
        }
        for (RestServer.Upload u : c.files) atts.add(s.saveUpload(c, u));
        String content = c.get("content", "");
        Map<String, Object> base = m("subject", c.get("subject", ""), "content", content,
                "text", content.replaceAll("<br>", "\n").replaceAll("<[^>]*>", ""),
                "sender", new ArrayList<>(java.util.Collections.singletonList(addr((String) s.users.get(c.uid).get("email")))),
                "recipient", rcp, "cc", cc, "bcc", bcc, "attaches_list", atts, "email_type", c.num("emailType", 1),
                "share_objs", new ArrayList<>(), "created_at", now(), "updated_at", now());
        String msg = s.newId("msg");
        Map<String, Object> mineCopy = copy(c.uid, base, box, imId, msg, 1);
        if (draft) mineCopy.put("im_id", mineCopy.get("id"));
        else {
            Map<String, Object> shown = new LinkedHashMap<>(base);
            shown.put("bcc", new ArrayList<>());
            for (String e : to) {
                String uid = s.byEmail(e);
                if (uid != null) copy(uid, shown, "inbox", imId, msg, 0);
                else s.send(e, "Subject: " + base.get("subject") + "\n\n" + base.get("text"));
            }
        }
        return ok("JMmail", render(mineCopy));
    }

    /** A comment on one mail, seen by every copy of that message. */
    private Map<String, Object> comment(RestServer.Call c) {
        return withMail(c, ml -> {
            Map<String, Object> audio = null;
            List<Object> files = new ArrayList<>();
            for (RestServer.Upload u : c.files) {
                Map<String, Object> f = s.saveUpload(c, u);
                if (audio == null && c.num("comment_type", 0) == 2) audio = m("id", f.get("id"), "aac", f.get("url"), "audio_time", c.num("audio_time", 0));
                else files.add(f);
            }
            String content = c.get("content", "");
            if (content.isEmpty() && audio == null && files.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "empty comment");
            List<Map<String, Object>> ks = comments.computeIfAbsent((String) ml.get("_msg"), k -> new ArrayList<>());
            Map<String, Object> reply = null;
            for (Map<String, Object> k : ks) if (k.get("id").equals(c.get("reply_id"))) reply = k;
            Map<String, Object> k = m("id", s.newId("mcm"), "app_id", ml.get("id"), "app_type", "jw_app_joymail", "content", content,
                    "comment_type", c.num("comment_type", 0), "reply_id", c.get("reply_id"), "audio", audio, "attachments", files,
                    "created_at", now(), "post_status", 0, "user", s.user(c.uid), "favor_num", 0, "isfavor", 0,
                    "users", reply == null ? new ArrayList<>() : java.util.Collections.singletonList(reply.get("user")));
            ks.add(k);
            for (Map<String, Object> x : mailsOfMsg((String) ml.get("_msg"))) x.put("updated_at", now());
            return ok("JMMailComment", k);
        });
    }

    private List<Map<String, Object>> mailsOfMsg(String msg) {
        List<Map<String, Object>> r = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String d : s.domains.keySet()) {
            if (!seen.add(d)) continue;
            Map<String, Map<String, Object>> t = s.tables(d).get("mails");
            if (t != null) r.addAll(filter(t.values(), ml -> msg.equals(ml.get("_msg"))));
        }
        return r;
    }
}
