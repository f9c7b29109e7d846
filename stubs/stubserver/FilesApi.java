// Part of the REST server stand-in (see RestServer): the cloud files (files/*, file/*, appsapi/file/*).
// Uploaded bytes are kept in memory and served back under /api2/file/<id>.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static stubserver.RestServer.error;
import static stubserver.RestServer.filter;
import static stubserver.RestServer.m;
import static stubserver.RestServer.newestFirst;
import static stubserver.RestServer.now;
import static stubserver.RestServer.ok;
import static stubserver.RestServer.page;

final class FilesApi {
    private final RestServer s;

    private FilesApi(RestServer s) {
        this.s = s;
    }

    static void register(RestServer s) {
        FilesApi a = new FilesApi(s);
        s.on("/api2/files/issuefiles", c -> a.list(c, f -> c.uid.equals(f.get("_owner")) && "".equals(f.get("_folder"))
                && !a.isPublic(f) && "".equals(f.get("_group"))));
        s.on("/api2/files/sharefiles", c -> a.list(c, f -> !c.uid.equals(f.get("_owner")) && a.shares(f).contains(c.uid)));
        s.on("/api2/files/pubfiles", c -> a.list(c, f -> a.isPublic(f) && "".equals(f.get("_folder"))));
        s.on("/api2/files/allfiles", c -> a.list(c, f -> !"jw_n_folder".equals(f.get("file_type"))));
        s.on("/api2/files/joymailfiles", c -> a.list(c, f -> "jw_app_joymail".equals(f.get("app_type"))));
        s.on("/api2/files/folderfiles", c -> a.list(c, f -> c.get("folder_id", "").equals(f.get("_folder"))));
        s.on("/api2/files/groupfiles", c -> a.list(c, f -> c.get("app_id", "").equals(f.get("_group"))
                && c.get("folder_id", "").equals(f.get("_folder"))));
        s.on("/api2/groups/folders", c -> a.list(c, f -> c.get("id", "").equals(f.get("_group")) && "jw_n_folder".equals(f.get("file_type"))));
        s.on("/api2/files/searchfiles", c -> a.list(c, f -> String.valueOf(f.get("name")).toLowerCase().contains(c.get("s", "").toLowerCase())));
        s.on("/api2/files/uploadfolders", c -> a.list(c, f -> "jw_n_folder".equals(f.get("file_type"))
                && (c.uid.equals(f.get("_owner")) || a.isPublic(f))));
        s.on("/api2/files/getrecommendfiles", c -> {
            List<Map<String, Object>> l = filter(a.visible(c), f -> !"jw_n_folder".equals(f.get("file_type")));
            l.sort((x, y) -> a.logs(y).size() - a.logs(x).size());
            return page(ok(), "JMAttachments", a.render(c, l), c);
        });
        s.on("/api2/files/deletedfiles", c -> page(ok(), "JMAttachments", a.render(c, filter(newestFirst(s.table(c, "files").values()),
                f -> Boolean.TRUE.equals(f.get("_deleted")) && c.uid.equals(f.get("_owner")))), c));
        s.on("/api2/files/upload", a::upload);
        s.on("/api2/files/uploadver", c -> a.withFile(c, "fid", true, f -> {
            if (c.files.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no file");
            a.versions(f).add(0, a.snapshot(f));
            Map<String, Object> n = s.saveUpload(c, c.files.get(0));
            for (String k : new String[]{"name", "ext_name", "file_size", "file_type", "user"}) f.put(k, n.get(k));
            a.current(c, f, (String) n.get("id"));
            return ok("JMAttachment", a.render(c, f), "JMAttachments", java.util.Collections.singletonList(a.render(c, f)));
        }));
        s.on("/api2/files/create", c -> {
            if (!c.has("name")) return error(RestServer.ERR_BAD_PARAM, "no name");
            Map<String, Object> f = a.add(c, m("name", c.get("name"), "file_type", "jw_n_folder", "file_size", 0), null);
            return ok("JMAttachment", a.render(c, f));
        });
        s.on("/api2/files/update", c -> a.withFile(c, "id", true, f -> {
            a.edit(c, f);
            return ok("JMAttachment", a.render(c, f));
        }));
        s.on("/api2/files/updatefile", c -> a.withFile(c, "id", true, f -> {
            a.edit(c, f);
            return ok("JMAttachment", a.render(c, f));
        }));
        s.on("/api2/files/getfile", c -> a.withFile(c, "id", false, f -> {
            a.logs(f).add(m("id", s.newId("lg"), "user", s.user(c.uid), "type", "view", "created_at", now()));
            return ok("JMAttachment", a.render(c, f));
        }));
        s.on("/api2/file/extlink", c -> a.withFile(c, "fid", false, f -> ok("JMFilelink", "/file/" + f.get("id"))));
        s.on("/api2/files/versions", c -> a.withFile(c, "id", false, f -> {
            // the current version first (the app shows it as the header and drops it from the list)
            List<Object> all = new ArrayList<>();
            all.add(a.render(c, f));
            all.addAll(a.versions(f));
            return ok("JMAttachments", all);
        }));
        s.on("/api2/files/version", c -> {
            for (Map<String, Object> f : s.table(c, "files").values()) {
                for (Map<String, Object> v : new ArrayList<>(a.versions(f))) {
                    if (!v.get("id").equals(c.get("id"))) continue;
                    if (!c.uid.equals(f.get("_owner"))) return error(RestServer.ERR_DENIED, "not yours");
                    a.versions(f).remove(v);
                    if ("set".equals(c.get("type"))) {
                        a.versions(f).add(0, a.snapshot(f));
                        for (String k : new String[]{"name", "ext_name", "file_size", "file_type"}) f.put(k, v.get(k));
                        a.current(c, f, (String) v.get("id"));
                    }
                    return ok();
                }
            }
            return error(RestServer.ERR_FILE_MISSING, "no such version");
        });
        s.on("/api2/files/rmfile", c -> a.withFile(c, "fid", true, f -> a.mark(c, f, true)));
        s.on("/api2/files/rmfolder", c -> a.withFile(c, "fid", true, f -> a.mark(c, f, true)));
        s.on("/api2/files/restorefile", c -> a.restore(c));
        s.on("/api2/files/restorefolder", c -> a.restore(c));
        s.on("/api2/files/cleanrecyclebin", c -> {
            s.table(c, "files").values().removeIf(f -> Boolean.TRUE.equals(f.get("_deleted")) && c.uid.equals(f.get("_owner")));
            return ok();
        });
        s.on("/api2/file/log", c -> a.withFile(c, "id", false, f -> {
            a.logs(f).add(m("id", s.newId("lg"), "user", s.user(c.uid), "type", c.get("type", "view"), "created_at", now()));
            return ok();
        }));
        s.on("/api2/file/logs", c -> a.withFile(c, "id", false, f -> page(ok(), "JMFilelogs",
                filter(newestFirst(a.logs(f)), l -> !c.has("type") || c.get("type").equals(l.get("type"))), c)));
        s.on("/api2/file/addtmpfiletoapp", c -> a.withFile(c, "id", false, f -> {
            Map<String, Object> copy = a.add(c, m("name", f.get("name"), "file_type", f.get("file_type"), "ext_name", f.get("ext_name"),
                    "file_size", f.get("file_size"), "folder_id", c.get("folder_id", "")), s.blobs.get("/api2/file/" + f.get("id")));
            if (f.containsKey("icon")) copy.put("icon", f.get("icon"));
            return ok("JMAttachment", a.render(c, copy));
        }));
        s.onOpen("/appsapi/file/upload", c -> {
            if (c.files.isEmpty()) return m("code", 1, "errcode", RestServer.ERR_BAD_PARAM);
            Map<String, Object> f = s.saveUpload(c, c.files.get(0));
            return m("code", 0, "file_id", f.get("id"), "created_at", now(), "type", c.files.get(0).mime);
        });
        s.onOpen("/appsapi/file/download", c -> {
            RestServer.Blob b = s.blobs.get("/api2/file/" + c.get("file_id", ""));
            return b == null ? error(RestServer.ERR_FILE_MISSING, "no such file") : m("__blob", b);
        });
    }

    // ---- rows ----

    private boolean isPublic(Map<String, Object> f) {
        return Boolean.TRUE.equals(f.get("_public"));
    }

    @SuppressWarnings("unchecked")
    private Set<String> shares(Map<String, Object> f) {
        return (Set<String>) f.computeIfAbsent("_share", k -> new LinkedHashSet<String>());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> versions(Map<String, Object> f) {
        return (List<Map<String, Object>>) f.computeIfAbsent("_versions", k -> new ArrayList<Map<String, Object>>());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> logs(Map<String, Object> f) {
        return (List<Map<String, Object>>) f.computeIfAbsent("_logs", k -> new ArrayList<Map<String, Object>>());
    }

    private boolean canSee(RestServer.Call c, Map<String, Object> f) {
        if (Boolean.TRUE.equals(f.get("_deleted"))) return false;
        String g = (String) f.get("_group");
        if (!g.isEmpty()) {
            Map<String, Object> grp = s.table(c, "groups").get(g);
            return grp != null && ContactsApi.members(grp).contains(c.uid);
        }
        return c.uid.equals(f.get("_owner")) || isPublic(f) || "public".equals(f.get("share_scope")) || shares(f).contains(c.uid);
    }

    private List<Map<String, Object>> visible(RestServer.Call c) {
        return filter(newestFirst(s.table(c, "files").values()), f -> canSee(c, f));
    }

    private Map<String, Object> list(RestServer.Call c, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> l = filter(visible(c), keep);
        l.sort((x, y) -> ("jw_n_folder".equals(x.get("file_type")) ? 0 : 1) - ("jw_n_folder".equals(y.get("file_type")) ? 0 : 1));
        return page(ok(), "JMAttachments", render(c, l), c);
    }

    private List<Object> render(RestServer.Call c, List<Map<String, Object>> fs) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> f : fs) r.add(render(c, f));
        return r;
    }

    /** A file as JMAttachment, with its counts and the people it is shared with. */
    private Map<String, Object> render(RestServer.Call c, Map<String, Object> f) {
        Map<String, Object> r = SnsApi.visibleFields(f);
        List<Object> us = new ArrayList<>();
        for (String id : shares(f)) us.add(s.user(id));
        int n = 0;
        for (Map<String, Object> x : s.table(c, "files").values()) if (f.get("id").equals(x.get("_folder")) && !Boolean.TRUE.equals(x.get("_deleted"))) n++;
        r.putAll(m("share_uids", us, "file_count", n, "allow_download_flag", ((Number) f.get("allow_download")).intValue() == 1 ? 1 : 2, "viewed_num", filter(logs(f), l -> "view".equals(l.get("type"))).size(),
                "download_num", filter(logs(f), l -> "download".equals(l.get("type"))).size(),
                "folder_name", folderName(c, (String) f.get("_folder")), "user", s.user((String) f.get("_owner"))));
        if ("jw_n_folder".equals(f.get("file_type"))) r.put("forward_num", n); // a folder (no ext_name) counts its items by it in the cloud-file chooser
        return r;
    }

    private String folderName(RestServer.Call c, String id) {
        Map<String, Object> d = s.table(c, "files").get(id);
        return d == null ? "" : String.valueOf(d.get("name"));
    }

    /** The current version as a history row; it keeps its id and bytes. */
    private Map<String, Object> snapshot(Map<String, Object> f) {
        return new LinkedHashMap<>(SnsApi.visibleFields(f));
    }

    /** Makes f current under the id of the version whose bytes are at /api2/file/<id>. */
    private void current(RestServer.Call c, Map<String, Object> f, String id) {
        s.table(c, "files").remove(f.get("id"));
        String url = "/api2/file/" + id;
        f.putAll(m("id", id, "download", url, "url", url, "original", picture(url),
                "preview", picture(url), "updated_at", now()));
        RestServer.dropDocumentPreview(f);
        if (f.containsKey("aac")) f.put("aac", url);
        s.table(c, "files").put(id, f);
    }

    /** Adds a file (its bytes in blob) or folder (blob null) row from the caller's placement parameters. */
    private Map<String, Object> add(RestServer.Call c, Map<String, Object> base, RestServer.Blob blob) {
        String folder = c.get("folder_id", "");
        Map<String, Object> parent = s.table(c, "files").get(folder);
        String group = "jw_app_group".equals(c.get("app_type")) ? c.get("app_id", "") : parent == null ? "" : (String) parent.get("_group");
        boolean pub = "1".equals(c.get("public_folder")) || parent != null && isPublic(parent);
        Map<String, Object> f = s.insert(c, "files", "f", base);
        String url = "/api2/file/" + f.get("id");
        if (blob != null) s.blobs.put(url, blob);
        f.putAll(m("user", s.user(c.uid), "created_at", now(), "updated_at", now(), "share_scope", c.get("share_scope", pub ? "public" : "private"),
                "share_type", 0, "lock_flag", 0, "allow_download", 1, "allow_share", 1, "description", "", "is_tmp", 0,
                "app_type", group.isEmpty() ? "jw_app_file" : "jw_app_group", "download", url, "url", url,
                "original", picture(url), "preview", picture(url),
                "_owner", c.uid, "_folder", folder, "_group", group, "_public", pub, "_deleted", false));
        RestServer.dropDocumentPreview(f);
        for (Map<String, Object> o : s.objs(c, "share_objs")) shares(f).add(String.valueOf(o.get("id")));
        return f;
    }

    private Map<String, Object> upload(RestServer.Call c) {
        if (c.files.isEmpty()) return error(RestServer.ERR_BAD_PARAM, "no file");
        Map<String, Object> into = s.table(c, "files").get(c.get("folder_id", ""));
        if (c.has("folder_id") && (into == null || !canSee(c, into))) return error(RestServer.ERR_FILE_MISSING, "no such folder");
        List<Object> out = new ArrayList<>();
        for (RestServer.Upload u : c.files) {
            Map<String, Object> up = s.saveUpload(c, u);
            Map<String, Object> f = add(c, m("name", up.get("name"), "file_type", up.get("file_type"), "ext_name", up.get("ext_name"),
                    "file_size", up.get("file_size")), s.blobs.get(up.get("url")));
            if (up.containsKey("aac")) f.put("aac", "/api2/file/" + f.get("id"));
            if (up.containsKey("icon")) f.put("icon", up.get("icon"));
            out.add(render(c, f));
        }
        return ok("JMAttachments", out, "JMAttachment", out.get(0));
    }

    /** The url with the size of the picture stored there. */
    private Map<String, Object> picture(String url) {
        RestServer.Blob b = s.blobs.get(url);
        return RestServer.picture(url, b == null ? null : b.bytes);
    }

    private void edit(RestServer.Call c, Map<String, Object> f) {
        for (String k : new String[]{"name", "description"}) if (c.has(k)) f.put(k, c.get(k));
        if (c.has("memo")) f.put("description", c.get("memo"));
        if (c.has("tag")) {
            List<String> tags = new ArrayList<>();
            for (Map<String, Object> o : s.objs(c, "tag")) if (!String.valueOf(o.get("name")).trim().isEmpty()) tags.add(String.valueOf(o.get("name")).trim());
            f.put("tag", tags);
        }
        if (c.has("allow_download")) f.put("allow_download", c.num("allow_download", 1));
        if (c.has("lock_flag")) f.put("lock_flag", c.num("lock_flag", 0));
        String share = c.get("share", "");
        if (share.startsWith("{")) {
            Map<?, ?> sh = s.gson.fromJson(share, Map.class);
            f.put("share_scope", String.valueOf(sh.get("share_scope")));
        } else if (!share.isEmpty()) {
            f.put("share_scope", share);
        }
        if (c.has("share_scope")) f.put("share_scope", c.get("share_scope"));
        if (c.has("share_objs") || !"custom".equals(f.get("share_scope"))) {
            shares(f).clear();
            for (Map<String, Object> o : s.objs(c, "share_objs")) shares(f).add(String.valueOf(o.get("id")));
        }
        f.put("updated_at", now());
    }

    private Map<String, Object> mark(RestServer.Call c, Map<String, Object> f, boolean deleted) {
        f.put("_deleted", deleted);
        for (Map<String, Object> x : s.table(c, "files").values()) if (f.get("id").equals(x.get("_folder"))) mark(c, x, deleted);
        return ok();
    }

    private Map<String, Object> restore(RestServer.Call c) {
        Map<String, Object> f = s.table(c, "files").get(c.get("fid", ""));
        if (f == null || !c.uid.equals(f.get("_owner"))) return error(RestServer.ERR_FILE_MISSING, "no such file");
        return mark(c, f, false);
    }

    interface FileOp {
        Map<String, Object> run(Map<String, Object> f);
    }

    /** Runs op on the file named by param if the caller may see it (and own it, when ownerOnly). */
    private Map<String, Object> withFile(RestServer.Call c, String param, boolean ownerOnly, FileOp op) {
        Map<String, Object> f = s.table(c, "files").get(c.get(param, ""));
        if (f == null || !canSee(c, f)) {
            Map<String, Object> r = error(RestServer.ERR_FILE_MISSING, "no such file");
            r.put("JMAttachment", m("id", c.get(param), "error_code", RestServer.ERR_FILE_MISSING, "error", "no such file"));
            return r;
        }
        if (ownerOnly && !c.uid.equals(f.get("_owner")) && "".equals(f.get("_group")) && !isPublic(f))
            return error(RestServer.ERR_DENIED, "not yours");
        return op.run(f);
    }
}
