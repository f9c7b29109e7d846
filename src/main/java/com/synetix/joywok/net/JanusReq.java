/*
 * Asks the Janus gateway for audio or video rooms and polls a session's state. These calls go to
 * URLs read from Config.JM_CFG instead of Paths.url, and they add no token or domain params.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.entity.net.wrap.JanusMonitorWrap;
import com.synetix.joywok.entity.net.wrap.JanusRoomWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JanusReq {

    /**
     * 获取聊天室
     *
     * @param id 会议ID
     */
    public static void getRoom(Context context, String id, RequestCallback<JanusRoomWrap> callback) {
        // Audio rooms pair jw_type audio with the audiobridge plugin; reqRoomForVideo pairs video
        // with the videoroom plugin.
        Map<String, String> params = new HashMap<>();
        params.put("jw_id", id);
        params.put("jw_type", "audio");
        params.put("plugin", "janus.plugin.audiobridge");
        RequestManager.postReq(context, Config.JM_CFG.jac_gateway, params, callback);
    }

    public static void reqRoomForVideo(Context context, String gid, RequestCallback<JanusRoomWrap> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("jw_id", gid);
        params.put("jw_type", "video");
        params.put("plugin", "janus.plugin.videoroom");
        RequestManager.postReq(context, Config.JM_CFG.jac_gateway, params, callback);
    }

    /**
     * 检测聊天室状态
     */
    public static void monitor(Context context, String sessionid, RequestCallback<JanusMonitorWrap> callback) {
        // The session id becomes part of the path, e.g. jac + "42" + "?".
        String url = Config.JM_CFG.jac + sessionid + "?";
        Map<String, String> params = new HashMap<>();
        // rid is the current time in milliseconds as a string, so successive polls carry different
        // values.
        String rid = "" + new Date().getTime();
        params.put("rid", rid);
        RequestManager.getReq(context, url, params, callback);
    }
}
