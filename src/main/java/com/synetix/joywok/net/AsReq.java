/*
 * Builds the activity-stream requests: detail, followed spaces, space dictionary, object search,
 * sticky, like, delete, favorite, blacklist, participants and three paged timelines. Most methods
 * first reject an empty key argument, or a null callback, with a warning. Each then fills a map
 * with token and domain parameters, adds its own keys and hands map, URL and callback to
 * RequestManager. Only blacklist posts; the rest use GET. Nothing is sent when the token and
 * domain cannot be added, and the callback is then not called.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.ActiveStreamListWrap;
import com.synetix.joywok.entity.net.wrap.ActiveStreamWrap;
import com.synetix.joywok.entity.net.wrap.AsSpacesWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMObjectWrap;
import com.synetix.joywok.entity.net.wrap.JMSpaceWrap;
import com.synetix.joywok.entity.net.wrap.ShareScopeWrap;
import com.synetix.joywok.entity.net.wrap.SnsParticipantWrap;
import com.synetix.joywok.entity.net.wrap.SpaceDictWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

public class AsReq {
    // 动态详情
    public static void detail(Context context, String as_id, RequestCallback<ActiveStreamWrap> callback) {
        // An empty id stops the call with only a log line; the callback is not notified, so the
        // caller sees neither success nor failure.
        if (TextUtils.isEmpty(as_id)) {
            Lg.w("AsReq/detail/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", as_id);
            RequestManager.getReq(context, Paths.url("/api2/as/show?"), params, callback);
        }
    }

    // 关注的空间
    public static void spaces(Context context, RequestCallback<AsSpacesWrap> callback) {
        // There is no key to check here, so this method refuses a null callback instead.
        if (callback == null) {
            Lg.w("AsReq/spaces/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Passes the extra true, false flags that the calendar lists also pass; the
            // detail-style calls use the shorter overload.
            RequestManager.getReq(context, Paths.url("/api2/as/spaces?"), params, callback, true, false);
        }
    }

    // 动态空间字典
    public static void spacedict(Context context, RequestCallback<SpaceDictWrap> callback) {
        if (callback == null) {
            Lg.w("AsReq/spacedict/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/as/spacedict?"), params, callback);
        }
    }

    // 按关键字搜索对象
    public static void searchObject(Context context, String key, RequestCallback<JMObjectWrap> callback) {
        if (TextUtils.isEmpty(key)) {
            Lg.w("AsReq/searchObject/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("s", key);
            RequestManager.getReq(context, Paths.url("/api2/as/objects?"), params, callback);
        }
    }

    // 置顶
    public static void setSticky(Context context, String appid, String asid, int type, RequestCallback<BaseWrap> callback) {
        // Both the app id and the activity id are required; type is sent as its decimal string
        // with no range check.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(asid)) {
            Lg.w("AsReq/setSticky/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("appid", appid);
            params.put("id", asid);
            params.put("type", String.valueOf(type));
            RequestManager.getReq(context, Paths.url("/api2/as/sticky?"), params, callback);
        }
    }


    public static void setLike(Context context, String id, int type, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("AsReq/setLike/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // type goes out unchecked as a decimal string, for example 1 becomes "1".
            params.put("type", String.valueOf(type));
            RequestManager.getReq(context, Paths.url("/api2/as/like?"), params, callback);
        }
    }

    public static void delete(Context context, String id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("AsReq/delete/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The id is the only argument checked; an empty one never reaches the server.
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/as/destroy?"), params, callback);
        }
    }

    public static void appTimeline(Context context, String appType, String appId, int page, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(appType) || TextUtils.isEmpty(appId)) {
            Lg.w("AsReq/appTimeline/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("app_type", appType);
            params.put("app_id", appId);
            // The page argument is sent as the count parameter; zero or below falls back to 1, so
            // page 0 sends count=1 and page 3 sends count=3.
            params.put("count", String.valueOf(page > 0 ? page : 1));
            RequestManager.getReq(context, Paths.url("/api2/as/apptimeline?"), params, callback);
        }
    }

    // 获取相应空间详情
    public static void space(Context context, String space, RequestCallback<JMSpaceWrap> callback) {
        if (TextUtils.isEmpty(space)) {
            Lg.w("AsReq/space/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The space value is sent as given, under the key space.
            params.put("space", space);
            RequestManager.getReq(context, Paths.url("/api2/as/space?"), params, callback);
        }
    }

    // 查询动态相关的范围
    public static void sharescope(Context context, String active_id, RequestCallback<ShareScopeWrap> callback) {
        if (TextUtils.isEmpty(active_id)) {
            Lg.w("AsReq/sharescope/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", active_id);
            RequestManager.getReq(context, Paths.url("/api2/as/sharescope?"), params, callback);
        }
    }

    public static void favorite(Context context, String as_id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(as_id)) {
            Lg.w("AsReq/favorite/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // favorite and unfavorite send the same id parameter and differ only in their
            // endpoint.
            params.put("id", as_id);
            RequestManager.getReq(context, Paths.url("/api2/as/favorite?"), params, callback);
        }
    }

    public static void unfavorite(Context context, String as_id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(as_id)) {
            Lg.w("AsReq/unfavorite/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", as_id);
            RequestManager.getReq(context, Paths.url("/api2/as/unfavorite?"), params, callback);
        }
    }

    public static void blacklist(Context context, String uid, String type, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(uid)) {
            Lg.w("AsReq/blacklist/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", uid);
            // type is not checked and goes into the map as given, which may be null or empty.
            params.put("type", type);

            // The only request in this class that goes out through postReq.
            RequestManager.postReq(context, Paths.url("/api2/as/blacklist?"), params, callback);
        }
    }

    public static void participants(Context context, String space_id, RequestCallback<SnsParticipantWrap> callback) {
        if (TextUtils.isEmpty(space_id)) {
            Lg.w("AsReq/participants/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The key is always looked up as a space, so the type value is fixed.
            params.put("type", "space");
            params.put("key", space_id);

            // Passes true, true, where the other list requests pass true, false.
            RequestManager.getReq(context, Paths.url("/api2/as/participants?"), params, callback,true,true);
        }
    }

    public static void favoriteComment(Context context, String cmtId, int type) {
        if (TextUtils.isEmpty(cmtId)) {
            Lg.w("AsReq/favoriteComment/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", cmtId);
            params.put("type", String.valueOf(type));

            // No callback is passed, so the result of this request is not reported to any caller.
            RequestManager.getReq(context, Paths.url("/api2/as/favorcmt?"), params, null);
        }
    }

    public static void timeline(Context context, final String maxId, int page, RequestCallback<ActiveStreamListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // max_id is left out for the first page and added only when a previous id is given.
            if (!TextUtils.isEmpty(maxId))
                params.put("max_id", maxId);
            // Page size defaults to 20 when page is zero or negative, so page -1 sends pagesize=20
            // and page 10 sends pagesize=10.
            params.put("pagesize", String.valueOf(page > 0 ? page : 20));

            // The flag after the callback is true only when maxId is empty, that is, only for the
            // first page.
            RequestManager.getReq(context, Paths.url("/api2/as/timeline?"), params, callback, TextUtils.isEmpty(maxId), false);
        }
    }

    /**
     * Takes the same parameters and the same first-page flag as timeline, but calls the recommends
     * endpoint.
     */
    public static void recommendTimeline(Context context, final String maxId, int page, RequestCallback<ActiveStreamListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            if (!TextUtils.isEmpty(maxId))
                params.put("max_id", maxId);
            params.put("pagesize", String.valueOf(page > 0 ? page : 20));

            RequestManager.getReq(context, Paths.url("/api2/as/recommends?"), params, callback, TextUtils.isEmpty(maxId), false);
        }
    }

    /**
     * Works like timeline, but against the discovery list endpoint.
     */
    public static void topicTimeline(Context context, final String maxId, int page, RequestCallback<ActiveStreamListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            if (!TextUtils.isEmpty(maxId))
                params.put("max_id", maxId);
            params.put("pagesize", String.valueOf(page > 0 ? page : 20));

            RequestManager.getReq(context, Paths.url("/api2/as/discoverylist?"), params, callback, TextUtils.isEmpty(maxId), false);
        }
    }

}
