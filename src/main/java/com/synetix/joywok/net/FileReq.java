/*
 * Builds and sends the app's file-drive requests: downloads, file and folder details and edits,
 * share links, version history, delete and restore, clearing the recycle bin, access logs, and
 * app-file upload and download. Most methods follow one pattern. They reject empty required
 * arguments with a warning log, then fill a fresh parameter map through
 * ReqUtil.appendTokenDomainParams and give up silently if that returns false. Otherwise they add
 * the request fields and hand the Paths.url endpoint to RequestManager. When a method returns
 * early its callback is not invoked, so callers must not wait on it. downloadAppFile and
 * uploadAppFile skip the token step and send only their own fields.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.AppUploadFileWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.entity.net.wrap.FileListWrap;
import com.synetix.joywok.entity.net.wrap.FileLogsWrap;
import com.synetix.joywok.entity.net.wrap.FileVersionsWrap;
import com.synetix.joywok.entity.net.wrap.FilelinkWrap;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static request helpers and no fields, so calls share no state and need no setup
 * order.
 */
public class FileReq {

    /**
     * Shortcut that passes isFullPath as false, so urlPath is treated as a path and goes through
     * Paths.url.
     */
    public static void download(Context context, final String urlPath, final File file, DownloadCallback callback, boolean appendTokenDomain) {
        download(context, urlPath, file, callback, appendTokenDomain, false);
    }

    public static void download(Context context, final String urlPath, final File file, DownloadCallback callback,
                                boolean appendTokenDomain, boolean isFullPath) {
        // An empty URL or null target file only logs a warning; the callback is not called.
        if (TextUtils.isEmpty(urlPath) || file == null) {
            Lg.w("FileReq/download/params error.");
            return;
        }
        // Creates the target's parent directory first, so the downloader has a folder to write the
        // file into.
        File fPath = new File(file.getParent());
        if (!fPath.exists()) {
            fPath.mkdirs();
        }

        Map<String, String> params = new HashMap<>();
        // Token and domain params are optional for downloads, unlike the other requests here. When
        // they are asked for but appendTokenDomainParams returns false, the download is dropped
        // without notifying the callback.
        if (appendTokenDomain) {
            if (ReqUtil.appendTokenDomainParams(params) == false) {
                return;
            }
        }

        // When isFullPath is true, urlPath is sent exactly as given; when it is false, urlPath is
        // passed through Paths.url first.
        if (isFullPath) {
            RequestManager.downloadFile(context, urlPath, file, params, callback);
        } else {
            RequestManager.downloadFile(context, Paths.url(urlPath), file, params, callback);
        }
    }

    /**
     * 获取drive某个文件和文件夹详情
     *
     * @param type    可为空
     * @param id      文件ID或者文件夹ID
     */
    public static void fileDetail(Context context, String type, String id, RequestCallback<FileDetailWrap> callback) {
        // id and callback are required; type is optional and is only sent when it is non-empty.
        if (TextUtils.isEmpty(id) || callback == null) {
            Lg.w("FileReq/fileDetail/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }
        params.put("id", id);
        RequestManager.getReq(context, Paths.url("/api2/files/getfile?"), params, callback);
    }

    /**
     * 更新文件是否允许下载
     */
    public static void fileDownloadAllowModify(Context context, String id, boolean allowDownlaod, RequestCallback<FileDetailWrap> callback) {
        if (TextUtils.isEmpty(id) || callback == null) {
            Lg.w("FileReq/fileDownloadAllowModify/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", id);
        // The flag is encoded as a number: allowDownlaod true sends "1" and false sends "0".
        params.put("allow_download", String.valueOf(allowDownlaod ? 1 : 0));
        RequestManager.getReq(context, Paths.url("/api2/files/updatefile?"), params, callback);
    }


    /**
     * 更新文件或者文件夹属性
     *
     * @param isFolder       是否是文件夹
     * @param id             文件ID或者文件夹ID
     * @param fileAttributes 作为属性参数提交
     */
    public static void fileModify(Context context, boolean isFolder, String id, Map<String, String> fileAttributes, RequestCallback<FileDetailWrap> callback) {
        // Also rejects a null or empty attribute map, so a request is never sent carrying only the
        // id.
        if (TextUtils.isEmpty(id) || callback == null || fileAttributes == null || fileAttributes.size() == 0) {
            Lg.w("FileReq/fileModify/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        // The token fields go in first, then id, then putAll, so any key in fileAttributes
        // replaces an earlier one. For example, an "id" attribute overrides the id argument, while
        // attributes {name=a} simply add name=a.
        params.put("id", id);
        params.putAll(fileAttributes);
        // Unlike most calls here this is a POST. Folders go to update and files go to updatefile,
        // the same endpoint fileDownloadAllowModify reaches by GET.
        RequestManager.postReq(context, Paths.url(isFolder ? "/api2/files/update?" : "/api2/files/updatefile?"), params, callback);
    }

    /**
     * 获取下载连接
     */
    public static void filelink(Context context, String id, RequestCallback<FilelinkWrap> callback) {
        if (TextUtils.isEmpty(id) || callback == null) {
            Lg.w("FileReq/filelink/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        // This endpoint takes the id under the key fid, not id.
        params.put("fid", id);
        RequestManager.getReq(context, Paths.url("/api2/file/extlink?"), params, callback);
    }

    /**
     * 文件信息发送给joychat
     */
    public static void sharetojoychat(Context context, String toJid, String fids) {
        if (TextUtils.isEmpty(toJid) || TextUtils.isEmpty(fids)) {
            Lg.w("FileReq/sharetojoychat/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("app_id", toJid);
        params.put("fids", fids);
        // Passes null as the callback, so the outcome never reaches the caller; toJid is sent
        // under the key app_id.
        RequestManager.getReq(context, Paths.url("/api2/files/sharetojoychat?"), params, null);
    }

    public static void versions(Context context, String id, RequestCallback<FileVersionsWrap> callback) {
        if (TextUtils.isEmpty(id) || callback == null) {
            Lg.w("FileReq/versions/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", id);
        RequestManager.getReq(context, Paths.url("/api2/files/versions?"), params, callback);
    }

    public static void versionOperation(Context context, String id, String type, RequestCallback<BaseWrap> callback) {
        // Unlike versions, a null callback is not rejected here.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
            Lg.w("FileReq/versionOperation/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", id);
        params.put("type", type);
        RequestManager.getReq(context, Paths.url("/api2/files/version?"), params, callback);
    }


    /**
     * 删除文件/文件夹
     *
     * @param isFolder true 为文件夹
     */
    public static void removeFile(Context context, boolean isFolder, String fid, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(fid)) {
            Lg.w("FileReq/removeFile/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("fid", fid);
        // isFolder picks rmfolder or rmfile, and both endpoints take the id as fid.
        RequestManager.getReq(context, Paths.url(isFolder ? "/api2/files/rmfolder?" : "/api2/files/rmfile?"), params, callback);
    }


    /**
     * 锁定/解锁文件夹
     */
    public static void modifyFolderLock(Context context, String fid, boolean lock, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(fid)) {
            Lg.w("FileReq/modifyFolderLock/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", fid);
        // The lock state goes to the same update endpoint that fileModify uses for folders,
        // encoded as 1 for lock and 0 for unlock.
        params.put("lock_flag", String.valueOf(lock ? 1 : 0));
        RequestManager.getReq(context, Paths.url("/api2/files/update?"), params, callback);
    }

    /**
     * 还原回收站文件/文件夹
     *
     * @param isFolder true 为文件夹
     */
    public static void restoreFile(Context context, boolean isFolder, String fid, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(fid)) {
            Lg.w("FileReq/restoreFile/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("fid", fid);
        // isFolder picks restorefolder or restorefile, mirroring removeFile, again with the id
        // sent as fid.
        RequestManager.getReq(context, Paths.url(isFolder ? "/api2/files/restorefolder?" : "/api2/files/restorefile?"), params, callback);
    }

    // 清空回收站
    public static void clearRecycleBin(Context context, RequestCallback<BaseWrap> callback) {
        // Takes no arguments besides the token params, so there is nothing to validate.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        RequestManager.getReq(context, Paths.url("/api2/files/cleanrecyclebin?"), params, callback);
    }

    /**
     * 文件记录日志通用方法
     */
    public static void fileLog(Context context, String type, String id) {
        // Shared by fileLogDownload, fileLogShare and fileLogView, which pass the types download,
        // share and view.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            Lg.w("FileReq/fileLog/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }

        params.put("id", id);
        params.put("type", type);
        // The callback is null, so recording the log is fire-and-forget and its result is not
        // reported.
        RequestManager.getReq(context, Paths.url("/api2/file/log?"), params, null);
    }

    /**
     * 下载记录
     */
    public static void fileLogDownload(Context context, String id) {
        fileLog(context, "download", id);
    }

    /**
     * 分享记录
     */
    public static void fileLogShare(Context context, String id) {
        fileLog(context, "share", id);
    }

    /**
     * 查看（预览）记录
     */
    public static void fileLogView(Context context, String id) {
        fileLog(context, "view", id);
    }

    /**
     * 获取文件日志
     */
    public static void getFileLog(Context context, String type, String id, int pageno, RequestCallback<FileLogsWrap> callback) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            Lg.w("FileReq/getFileLog/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }

        params.put("id", id);
        params.put("type", type);
        // Negative page numbers are clamped: pageno -2 sends "0", and 3 sends "3".
        params.put("pageno", String.valueOf(pageno <= 0 ? 0 : pageno));
        RequestManager.getReq(context, Paths.url("/api2/file/logs"), params, callback);
    }

    /**
     * 获取drive推荐文件列表
     */
    public static void getRecommendFiles(Context context, int pageno, RequestCallback<FileListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        // Same clamp as getFileLog, so -1 becomes "0".
        params.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
        // The first boolean is true only when pageno is exactly 0. A negative pageno therefore
        // sends page "0" but still passes false.
        RequestManager.getReq(context, Paths.url("/api2/files/getrecommendfiles?"), params, callback, pageno == 0, false);
    }


    /**
     * 下载app file文件
     */
    public static void downloadAppFile(Context context, String code, String fileID, DownloadCallback callback) {
        // The file is saved under a new name in the image download folder, built from the current
        // millisecond time plus .png. FileHelper.getExistsFile may return a different File, and
        // the parent directory is taken from whatever it returns.
        String ext_name = ".png";
        File appDir = FileHelper.getDownloadImageFolder();
        String fileName = System.currentTimeMillis() + ext_name;
        File dFile = new File(appDir, fileName);
        dFile = FileHelper.getExistsFile(dFile);
        File fPath = new File(dFile.getParent());
        if (!fPath.exists()) fPath.mkdirs();
        String urlPath = "/appsapi/file/download?";
        // No token or domain params are added here; only code and file_id are sent.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("file_id", fileID);
        RequestManager.downloadFile(context, Paths.url(urlPath), dFile, params, callback);
    }

    /**
     * 上传文件到服务器方法
     */
    public static void uploadAppFile(Context context, String code, String path, RequestCallback<AppUploadFileWrap> callback) {
        // The single path is sent as a one-element list under the multipart field name file.
        Map<String, List<String>> fileParams = new HashMap<>();
        List<String> files = new ArrayList<>();
        files.add(path);
        fileParams.put("file", files);
        // code is appended to the URL query string instead of going into a params map, and the
        // plain params argument is null.
        String url = Paths.url("/appsapi/file/upload?") + "code=" + code;
        RequestManager.postReq(context, url, null, fileParams, callback);
    }


    /**
     * 把临时文件保存到app的指定文件夹中
     */
    public static void addTmpFileToApp(Context context, String id, String folder_id, RequestCallback<FileDetailWrap> callback) {
        // No argument checks are made: id and folder_id go into the map as given, and both
        // trailing flags are false.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", id);
        params.put("folder_id", folder_id);

        RequestManager.getReq(context, Paths.url("/api2/file/addtmpfiletoapp?"), params, callback, false, false);
    }

    /**
     * drive选文件夹的列表
     */
    public static void canUploadFolders(Context context, int pageno, int pagesize, RequestCallback<FileListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) return;
        // pageno and pagesize are sent without the clamping the other list calls apply, and both
        // trailing flags are true.
        params.put("pageno", String.valueOf(pageno));
        params.put("pagesize", String.valueOf(pagesize));
        RequestManager.getReq(context, Paths.url("/api2/files/uploadfolders"), params, callback, true, true);
    }
}
