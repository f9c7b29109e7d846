// Part of the REST server stand-in (see RestServer): app and public accounts (appaccount/*, pubaccount/*), object
// chats (joychat/*), external networks (extnetwork/*), sign-up and reset by phone (mobile/*), notice/read,
// log/upload, auth/code, the pages and images the app opens by URL (docviewer, articles, QR codes, captcha, group logo),
// the media gateway's room numbers (janus/gateway) and the audio bridge that joins them (AudioBridge), and the messages
// of the XMPP server's app.<domain> host (articles of public accounts, app notices, and the system notice of a follow),
// which this server sends as that host.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;

final class MoreApi {
    private final RestServer s;
    /** phone sign-up / reset: token -> phone */
    private final Map<String, String> phoneTokens = new HashMap<>();
    /** the media gateway's rooms (jac_gateway): "chat room id|audio or video" -> Janus room number */
    private final Map<String, Long> janusRooms = new HashMap<>();

    private MoreApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        MoreApi a = new MoreApi(s);

        // app accounts and public accounts (rows made by RestServer.addAppAccount / addPubAccount)
        s.on("/api2/appaccount/list", c -> {
            List<Map<String, Object>> apps = a.accounts(c, "appaccounts");
            return ok("JMAppaccount", m("slide", new ArrayList<>(), "list", apps, "jwapps", a.accounts(c, "jwapps")), "JMSubscriptions", apps);
        });
        s.on("/api2/appaccount/entapps", c -> ok("JMEntapp", m("jwapps", a.accounts(c, "jwapps"), "tpapps", a.accounts(c, "appaccounts"))));
        s.on("/api2/pubaccount/list", c -> ok("JMSubscriptions", a.accounts(c, "pubaccounts")));
        s.on("/api2/pubaccount/subscribe", c -> a.follow(c, true));
        s.on("/api2/pubaccount/unsubscribe", c -> a.follow(c, false));
        s.onOpen("/api2/appaccount/message", a::pastMessages); // the page a web view opens, with the uid and no token

        // a group chat for an object (task, event, group...): its people are the chat's members
        s.on("/api2/joychat/objectcreate", c -> {
            String id = c.get("id", "");
            Map<String, Object> o = a.object(c, id);
            if (o == null) return error(RestServer.ERR_NOT_FOUND, "no such object");
            return a.objChat(c, id, c.get("source_app", ""), String.valueOf(o.get("name")), a.people(o));
        });
        s.on("/api2/joychat/checkgroupchat", c -> {
            if (!c.has("oid") || !c.has("app_id")) return error(RestServer.ERR_BAD_PARAM, "no object");
            Set<String> us = new LinkedHashSet<>(RestServer.list(c, "uids"));
            us.add(c.uid);
            return a.objChat(c, c.get("oid"), c.get("app_id"), c.get("name", c.get("oid")), us);
        });

        // external networks: domains of type external, made and run by a user
        s.on("/api2/extnetwork/create", a::network);
        s.on("/api2/extnetwork/update", a::network);
        s.on("/api2/extnetwork/info", c -> {
            Map<String, Object> d = s.domains.get(c.get("id", ""));
            if (d == null || !s.inDomain(c.uid, (String) d.get("id"))) return error(RestServer.ERR_NOT_FOUND, "no such network");
            return ok("JMDomain", d);
        });

        // sign-up and password reset by phone (type 0 sign-up, 1 reset)
        s.onOpen("/api2/mobile/getverifycode", c -> {
            String phone = c.get("mobilephone", "");
            if (!phone.matches("\\+?[0-9]{5,20}")) return error(RestServer.ERR_BAD_PARAM, "bad phone number");
            String uid = a.byPhone(phone);
            if (c.num("type", 0) == 1 && uid == null) return error(RestServer.ERR_BAD_USER, "phone not bound");
            if (c.num("type", 0) == 0 && uid != null) return error(RestServer.ERR_BAD_USER, "phone already used");
            s.smsCodes.put(phone, s.code(6));
            return ok();
        });
        s.onOpen("/api2/mobile/verifycode", c -> {
            String phone = c.get("mobilephone", "");
            if (!c.get("verifycode", "-").equals(s.smsCodes.get(phone))) return error(RestServer.ERR_BAD_PARAM, "wrong code");
            s.smsCodes.remove(phone);
            String t = java.util.UUID.randomUUID().toString().replace("-", "");
            a.phoneTokens.put(t, phone);
            String uid = a.byPhone(phone);
            return ok("JMToken", t, "JMUser", uid == null ? null : s.user(uid));
        });
        s.onOpen("/api2/mobile/resetpassword", c -> {
            String phone = a.phoneTokens.get(c.get("token", ""));
            String uid = phone == null ? null : a.byPhone(phone);
            if (uid == null || !phone.equals(c.get("mobilephone"))) return error(RestServer.ERR_BAD_PARAM, "not verified");
            if (!c.get("passwd", "").equals(c.get("confirmpwd")) || c.get("passwd", "").isEmpty()) return error(RestServer.ERR_BAD_PASSWORD, "passwords differ");
            s.setPassword(uid, c.get("passwd"));
            a.phoneTokens.remove(c.get("token"));
            return ok();
        });
        s.onOpen("/api2/mobile/checkdomain", c -> {
            if (!a.phoneTokens.containsKey(c.get("token", ""))) return error(RestServer.ERR_BAD_PARAM, "not verified");
            return a.hostFree(c.get("domain", "")) ? ok() : error(RestServer.ERR_BAD_PARAM, "domain taken");
        });
        s.onOpen("/api2/mobile/createdomain", c -> {
            String phone = a.phoneTokens.get(c.get("token", ""));
            if (phone == null) return error(RestServer.ERR_BAD_PARAM, "not verified");
            if (!a.hostFree(c.get("domain", ""))) return error(RestServer.ERR_BAD_PARAM, "domain taken");
            if (!c.get("passwd", "").equals(c.get("confirmpwd")) || c.get("passwd", "").isEmpty()) return error(RestServer.ERR_BAD_PASSWORD, "passwords differ");
            String d = s.addDomain(c.get("company", c.get("domain")), c.get("domain"));
            String name = (c.get("firstname", "") + " " + c.get("lastname", "")).trim();
            String uid = s.addAccount(phone, c.get("passwd"), name.isEmpty() ? phone : name);
            Map<String, Object> u = s.users.get(uid);
            u.put("domain", new ArrayList<>(java.util.Collections.singletonList(s.domains.get(d))));
            u.putAll(m("bindmobile", phone, "title", c.get("title", ""), "tel", c.get("tel", "")));
            a.phoneTokens.remove(c.get("token"));
            return ok("JMDomain", s.domains.get(d));
        });

        // the media gateway (JMConfig.jac_gateway): the Janus room of a chat room for a kind of call, made on first ask
        s.onOpen("/janus/gateway", c -> {
            if (!c.has("jw_id")) return error(RestServer.ERR_BAD_PARAM, "no jw_id");
            String key = c.get("jw_id") + "|" + c.get("jw_type", "audio");
            synchronized (a.janusRooms) {
                a.janusRooms.putIfAbsent(key, 1000L + a.janusRooms.size() + 1);
                return ok("status", "success", "message", m("jw_id", c.get("jw_id"), "room", a.janusRooms.get(key)));
            }
        });
        s.onOpen("/janus/*", new AudioBridge(s, a.janusRooms)::handle); // and the Janus REST interface the calls join those rooms by
        s.on("/api2/notice/read", c -> {
            if (!c.has("id")) return error(RestServer.ERR_BAD_PARAM, "no id");
            s.table(c, "notices_read").put(c.uid + "|" + c.get("id"), m("id", c.uid + "|" + c.get("id"), "uid", c.uid, "notice_id", c.get("id"), "read_at", now()));
            return ok();
        });
        s.on("/api2/log/upload", c -> {
            String log = c.get("crashlog", "");
            for (RestServer.Upload u : c.files) log += new String(u.bytes, StandardCharsets.UTF_8);
            if (log.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "empty log");
            s.insert(c, "logs", "lg", m("uid", c.uid, "os", c.get("os", ""), "user", c.get("user", ""), "lang", c.get("lang", ""),
                    "version", c.get("version", ""), "crashlog", log, "created_at", now()));
            return ok();
        });
        s.on("/api2/auth/code", c -> {
            if (!c.has("appid")) return error(RestServer.ERR_BAD_PARAM, "no app");
            String code = java.util.UUID.randomUUID().toString().replace("-", "");
            s.authCodes.put(code, c.uid + "|" + c.get("appid"));
            Map<String, Object> r = ok();
            r.put("code", code);
            return r;
        });

        // pages and images opened by URL
        s.on("/api2/docviewer/viewer", c -> {
            Map<String, Object> f = s.table(c, "files").get(c.get("id", ""));
            String url = f == null ? "/api2/file/" + c.get("id", "") : String.valueOf(f.get("url"));
            RestServer.Blob b = s.blobs.get(url);
            if (b == null) return error(RestServer.ERR_FILE_MISSING, "no such file");
            return a.doc(f == null ? b.name : String.valueOf(f.get("name")), url, b);
        });
        s.on("/api2/docviewer/tpviewer", c -> { // a web app's document: the file of this server its url names
            String url = c.get("url", "");
            RestServer.Blob b = s.blob(url.replaceFirst("^[A-Za-z]+://[^/]*", "").replaceFirst("[?#].*", ""));
            if (b == null) return error(RestServer.ERR_FILE_MISSING, "no such file");
            return a.doc(b.name, url, b);
        });
        s.on("/api2/subscribe/articleview", c -> {
            Map<String, Object> art = s.table(c, "articles").get(c.get("id", ""));
            if (art == null) return error(RestServer.ERR_NOT_FOUND, "no such article");
            String n = a.html(String.valueOf(art.get("name")));
            return a.raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + n + "</title></head><body><h1>" + n
                    + "</h1><p>" + a.html(String.valueOf(art.get("summary"))) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        s.onOpen("/api2/account/getqr", c -> {
            String[] p = c.get("devicePlatform", "").split(":", -1);
            Map<String, Object> dev = m("brand", p.length > 0 ? p[0] : "", "brand_ver", p.length > 1 ? p[1] : "", "os", p.length > 2 ? p[2] : "",
                    "os_ver", p.length > 3 ? p[3] : "", "id", p[p.length - 1]);
            return a.raw("image/png", qr(s.gson.toJson(m("JMQrcode", m("type", "deviceAuth", "valid_at", now() + 300), "JMDevice", dev))));
        });
        s.on("/api2/qrcode", c -> a.raw("image/png", qr(s.gson.toJson(m("JMQrcode", m("type", c.get("type", "sign"),
                "obj", m("id", c.get("oid", ""), "type", c.get("otype", "")), "valid_at", now() + 86400))))));
        s.onOpen("/api2/account/captcha", c -> {
            String t = c.get("access_token", "");
            if (t.isEmpty()) return error(RestServer.ERR_SESSION_EXPIRED, "no token");
            String text = s.code(4);
            s.captchas.put(t, text);
            return a.raw("image/png", captcha(text));
        });
        s.onOpen("/openfile/grouplogo/avatar.png", c -> a.raw("image/png", RestServer.png(String.join(",", RestServer.list(c, "uids")))));
    }

    // ---- helpers ----

    private Map<String, Object> raw(String mime, byte[] bytes) {
        return m("__blob", new RestServer.Blob("", mime, bytes));
    }

    /** A page that shows a document's name, size and words, with a link to the file. */
    private Map<String, Object> doc(String name, String url, RestServer.Blob b) {
        String n = html(name);
        return raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + n + "</title></head><body><h1>" + n
                + "</h1><p>" + b.bytes.length + " bytes</p><pre>" + html(words(b)) + "</pre><p><a href=\"" + html(url) + "\">" + n
                + "</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private String html(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The words of a document: a text file as it is, an Office Open XML file (docx, xlsx, pptx) from the text of its parts. */
    private static String words(RestServer.Blob b) {
        if (b.mime.startsWith("text/")) return new String(b.bytes, StandardCharsets.UTF_8);
        StringBuilder r = new StringBuilder();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b.bytes))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!e.getName().matches("word/document\\.xml|ppt/slides/slide\\d+\\.xml|xl/sharedStrings\\.xml")) continue;
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = z.read(buf)) > 0; ) xml.write(buf, 0, n);
                r.append(new String(xml.toByteArray(), StandardCharsets.UTF_8).replaceAll("</(w:p|a:p|si)>", "\n").replaceAll("<[^>]+>", ""));
            }
        } catch (IOException e) {
            return "";
        }
        return r.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** A QR code of the text as a PNG (zxing draws the modules). */
    static byte[] qr(String text) {
        try {
            BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(bm.getWidth(), bm.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < bm.getHeight(); y++)
                for (int x = 0; x < bm.getWidth(); x++) img.setRGB(x, y, bm.get(x, y) ? 0x000000 : 0xFFFFFF);
            return png(img);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The captcha text drawn on a light background. */
    private static byte[] captcha(String text) {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x1F3A5F));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(text, 20, 30);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of an accounts table of the caller's domain, with the caller's follow flag and follower count. */
    private List<Map<String, Object>> accounts(RestServer.Call c, String table) {
        long since = c.lnum("updated_at", 0);
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> row : s.table(c, table).values()) {
            if (since > 0 && ((Number) row.get("updated_at")).longValue() <= since) continue;
            Map<String, Object> v = SnsApi.visibleFields(row);
            Set<String> fans = SnsApi.set(row, "_fans");
            v.put("isfollow", fans.contains(c.uid) ? 1 : 0);
            v.put("num", fans.size());
            r.add(v);
        }
        return r;
    }

    /** An app account's notice to a user, kept for the account's past messages page. */
    static void keep(RestServer s, String appId, String uid, String title, String text) {
        for (String d : s.domains.keySet()) {
            if (s.tables(d).getOrDefault("appaccounts", new HashMap<>()).containsKey(appId)) {
                s.tables(d).computeIfAbsent("app_notices", k -> new java.util.LinkedHashMap<>())
                        .put(s.newId("an"), m("app_id", appId, "uid", uid, "name", title, "summary", text, "created_at", now()));
            }
        }
    }

    /** appaccount/message: the past messages of a public account (type jw_n_subscribe: its articles) or of an app
     *  account (jw_n_application: its notices to uid), newest first, as a page. */
    private Map<String, Object> pastMessages(RestServer.Call c) {
        boolean pub = "jw_n_subscribe".equals(c.get("type", ""));
        String id = c.get("id", "");
        for (String d : s.domains.keySet()) {
            Map<String, Object> acc = s.tables(d).getOrDefault(pub ? "pubaccounts" : "appaccounts", new HashMap<>()).get(id);
            if (acc == null) continue;
            String n = html(String.valueOf(acc.get("name")));
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + n + "</title></head><body><h1>" + n + "</h1>");
            for (Map<String, Object> r : RestServer.newestFirst(s.tables(d).getOrDefault(pub ? "articles" : "app_notices", new HashMap<>()).values())) {
                if (id.equals(r.get(pub ? "pub_id" : "app_id")) && (pub || c.get("uid", "").equals(r.get("uid")))) {
                    b.append("<h2>").append(html(String.valueOf(r.get("name")))).append("</h2><p>").append(html(String.valueOf(r.get("summary")))).append("</p>");
                }
            }
            return raw("text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        }
        return error(RestServer.ERR_NOT_FOUND, "no such account");
    }

    private Map<String, Object> follow(RestServer.Call c, boolean on) {
        Map<String, Object> row = s.table(c, "pubaccounts").get(c.get("id", ""));
        if (row == null) return error(RestServer.ERR_NOT_FOUND, "no such account");
        if (on) SnsApi.set(row, "_fans").add(c.uid);
        else SnsApi.set(row, "_fans").remove(c.uid);
        row.put("updated_at", now());
        tell(s, "system", c.uid, "Your public accounts changed", m("type", "notice", "notice", m("app_type", "jw_n_subscribe", "id", row.get("id"))));
        return ok();
    }

    /** The object a chat is made for, looked up in the tables that hold tasks, events and groups. */
    private Map<String, Object> object(RestServer.Call c, String id) {
        for (String t : new String[]{"tasks", "events", "groups", "posts", "schedules"}) {
            Map<String, Object> o = s.table(c, t).get(id);
            if (o != null) return o;
        }
        return null;
    }

    /** The people of an object: its creator, executors, watchers and members, as far as it has them. */
    @SuppressWarnings("unchecked")
    private Set<String> people(Map<String, Object> o) {
        Set<String> r = new LinkedHashSet<>();
        for (String k : new String[]{"creator_id", "uid", "_owner"}) if (o.get(k) instanceof String) r.add((String) o.get(k));
        if (o.get("creator") instanceof Map) r.add(String.valueOf(((Map<String, Object>) o.get("creator")).get("id")));
        for (String k : new String[]{"_accepts", "_watchers", "_members", "_joined", "_admins"})
            if (o.get(k) instanceof java.util.Collection) for (Object x : (java.util.Collection<Object>) o.get(k)) r.add(String.valueOf(x));
        r.removeIf(id -> !s.users.containsKey(id));
        return r;
    }

    /** The chat room of an object (one per object): made on first ask; its member list follows the object's people. */
    private Map<String, Object> objChat(RestServer.Call c, String oid, String app, String name, Set<String> users) {
        if (!users.contains(c.uid)) return error(RestServer.ERR_DENIED, "not a member");
        Map<String, Map<String, Object>> rooms = s.table(c, "objchats");
        Map<String, Object> room = rooms.get(oid);
        if (room == null) {
            room = m("id", oid, "oid", oid, "source_app", app, "name", name, "appname", app, "creator_id", c.uid, "created_at", now());
            rooms.put(oid, room);
        }
        room.put("users", new ArrayList<>(users));
        return ok("JMobjchat", m("name", room.get("name"), "appname", room.get("appname"), "oid", oid, "source_app", room.get("source_app"),
                "users", room.get("users")));
    }

    /** extnetwork/create (no id) and update (id, by its creator): name, domain, description, privacy, add_member, logo file. */
    private Map<String, Object> network(RestServer.Call c) {
        Map<String, Object> d;
        if (c.has("id")) {
            d = s.domains.get(c.get("id"));
            if (d == null) return error(RestServer.ERR_NOT_FOUND, "no such network");
            if (!c.uid.equals(d.get("uid"))) return error(RestServer.ERR_DENIED, "not yours");
        } else {
            if (!c.has("name")) return error(RestServer.ERR_BAD_PARAM, "no name");
            String host = c.get("domain", "");
            if (!host.isEmpty() && !hostFree(host)) return error(RestServer.ERR_BAD_PARAM, "domain taken");
            d = s.domains.get(s.addDomain(c.get("name"), host));
            d.putAll(m("type", "jw_domain_external", "uid", c.uid, "entdomain", s.domains.get(c.domainId), "descr", ""));
            s.addToDomain(c.uid, (String) d.get("id"));
        }
        for (String k : new String[]{"name", "domain", "privacy", "add_member"}) if (c.p.containsKey(k)) d.put(k, c.get(k));
        if (c.p.containsKey("description")) d.put("descr", c.get("description"));
        if (!c.files.isEmpty()) {
            RestServer.Upload u = c.files.get(0);
            String url = "/public/logo/" + d.get("id") + "_" + now() + ".png";
            s.blobs.put(url, new RestServer.Blob(u.name, RestServer.mimeOf(u.name), u.bytes));
            d.put("logo", url);
        }
        return ok("JMDomain", d);
    }

    private boolean hostFree(String host) {
        if (!host.matches("[A-Za-z0-9][A-Za-z0-9.-]*")) return false;
        return filter(s.domains.values(), d -> host.equalsIgnoreCase(String.valueOf(d.get("domain")))).isEmpty();
    }

    private String byPhone(String phone) {
        for (Map<String, Object> u : s.users.values()) if (phone.equals(u.get("bindmobile"))) return (String) u.get("id");
        return null;
    }

    // ---- messages of the XMPP server's app.<domain> host (pubsub@, app@ and system@ senders) ----

    /** A public account's articles ({title, summary} each), stored and sent to its followers as one message; returns their ids. */
    static List<String> publish(RestServer s, String domainId, String pubId, String[][] articles) {
        Map<String, Object> pub = s.tables(domainId).get("pubaccounts").get(pubId);
        List<Map<String, Object>> sent = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String[] t : articles) {
            String id = s.newId("ar");
            String cover = "/public/cover/" + id + ".png";
            s.blobs.put(cover, new RestServer.Blob(id + ".png", "image/png", RestServer.png(id)));
            Map<String, Object> art = m("id", id, "name", t[0], "summary", t[1], "pub_id", pubId, "updated_at", now(),
                    "attachment", m("preview", m("url", cover, "width", 640, "height", 360)));
            s.tables(domainId).computeIfAbsent("articles", k -> new java.util.LinkedHashMap<>()).put(id, art);
            sent.add(art);
            ids.add(id);
        }
        for (String uid : SnsApi.set(pub, "_fans")) {
            tell(s, "pubsub", uid, articles[0][0], m("type", "pubsub", "pubsub", m("id", pubId, "type", "news", "news", m("articles", sent))));
        }
        return ids;
    }

    /** Sends a user a message from sender@app.<domain> (with the payload the app reads under "json"), when the XMPP server is there. */
    static void tell(RestServer s, String sender, String uid, String body, Map<String, Object> json) {
        tell(s, sender, uid, body, null, json);
    }

    /** The same, with the json's jwtype (status, jwmsg: a system notice the app reads by its code). */
    static void tell(RestServer s, String sender, String uid, String body, String jwtype, Map<String, Object> json) {
        if (s.appHostPort == 0) return;
        String d = s.xmppDomain;
        String stanza = "<message type='chat' from='" + sender + "@app." + d + "' to='" + uid + "@" + d + "' id='" + s.newId("m")
                + "'><body>" + xml(body) + "</body><json xmlns='urn:xmpp:json:0'" + (jwtype == null ? "" : " jwtype='" + jwtype + "'")
                + ">" + xml(s.gson.toJson(json)) + "</json></message>";
        try {
            APP_HOST.send(s, stanza);
        } catch (IOException e) {
            System.err.println("stubserver: app host: " + e);
        }
    }

    private static String xml(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static final AppHost APP_HOST = new AppHost();

    /** The connection of this server to the XMPP server as its app.<domain> host: an external component (XEP-0114). */
    private static final class AppHost {
        private java.net.Socket socket;
        private int port;

        synchronized void send(RestServer s, String stanza) throws IOException {
            for (int attempt = 0; ; attempt++) {
                try {
                    if (socket == null || socket.isClosed() || port != s.appHostPort) connect(s);
                    socket.getOutputStream().write(stanza.getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                    return;
                } catch (IOException e) {
                    if (socket != null) socket.close();
                    socket = null;
                    if (attempt > 0) throw e;
                }
            }
        }

        private void connect(RestServer s) throws IOException {
            port = s.appHostPort;
            socket = new java.net.Socket("127.0.0.1", port);
            java.io.OutputStream out = socket.getOutputStream();
            java.io.InputStream in = socket.getInputStream();
            out.write(("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='app."
                    + s.xmppDomain + "'>").getBytes(StandardCharsets.UTF_8));
            out.flush();
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("<stream:stream[^>]*\\sid=['\"]([^'\"]+)['\"][^>]*>").matcher(readUntil(in, "<stream:stream", ">"));
            if (!id.find()) throw new IOException("no stream id");
            try {
                byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest((id.group(1) + s.appHostSecret).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) hex.append(String.format("%02x", b));
                out.write(("<handshake>" + hex + "</handshake>").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            if (!readUntil(in, "<handshake", ">").contains("<handshake")) throw new IOException("handshake refused");
            final java.net.Socket mine = socket;
            Thread drain = new Thread(() -> answer(mine, in), "stubserver-apphost");
            drain.setDaemon(true);
            drain.start();
        }

        /**
         * Reads what the XMPP server sends the host: a question (an iq get or set, e.g. a client's service discovery)
         * gets an error, as the host offers no services; the rest (bounces) is dropped.
         */
        private void answer(java.net.Socket mine, java.io.InputStream in) {
            java.util.regex.Pattern iq = java.util.regex.Pattern.compile("<iq\\s([^>]*)>");
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            try (java.io.Reader r = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (int n; (n = r.read(chunk)) >= 0; ) {
                    buf.append(chunk, 0, n);
                    java.util.regex.Matcher m = iq.matcher(buf);
                    int done = 0;
                    while (m.find()) {
                        String type = attr(m.group(1), "type");
                        if ("get".equals(type) || "set".equals(type)) {
                            String reply = "<iq type='error' id='" + attr(m.group(1), "id") + "' from='" + attr(m.group(1), "to") + "' to='"
                                    + attr(m.group(1), "from") + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
                            synchronized (this) {
                                mine.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                                mine.getOutputStream().flush();
                            }
                        }
                        done = m.end();
                    }
                    buf.delete(0, Math.max(done, buf.lastIndexOf("<")));
                }
            } catch (IOException ignored) {
                // the connection ended; the next send makes a new one
            }
        }

        private static String attr(String attrs, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|\\s)" + name + "=['\"]([^'\"]*)['\"]").matcher(attrs);
            return m.find() ? m.group(1) : "";
        }

        /** Reads until the text after start holds end (or the stream ends or errs); returns what was read. */
        private static String readUntil(java.io.InputStream in, String start, String end) throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (int ch; (ch = in.read()) >= 0; ) {
                b.write(ch);
                String t = b.toString("UTF-8");
                int at = t.indexOf(start);
                if (t.contains("</stream:stream>") || t.contains("<stream:error")) throw new IOException("refused: " + t);
                if (at >= 0 && t.indexOf(end, at) >= 0) return t;
            }
            throw new IOException("stream closed");
        }
    }
}
