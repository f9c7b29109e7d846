package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMBatchTaskForm;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.TaskFiltrate;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BatchChildTaskWrap;
import com.synetix.joywok.entity.net.wrap.CheckNodeWrap;
import com.synetix.joywok.entity.net.wrap.DeptStructWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskTodoWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.entity.net.wrap.TaskCategoryWrap;
import com.synetix.joywok.entity.net.wrap.TaskFollowWrap;
import com.synetix.joywok.entity.net.wrap.TaskFormDatasWrap;
import com.synetix.joywok.entity.net.wrap.TaskListWrap;
import com.synetix.joywok.entity.net.wrap.TaskStatisticsWrap;
import com.synetix.joywok.entity.net.wrap.TaskTodoListWrap;
import com.synetix.joywok.entity.net.wrap.TaskTodoWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目管理模块的接口请求
 */
public class TaskReq {

    /**
     * 任务详情
     * @param tid
     * @param callback
     */
    public static void taskInfo(Context context, String tid, RequestCallback<JMTaskWrap> callback) {
        // The check runs before any map is built, so an empty tid produces only a log line and no
        // callback.
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/taskInfo/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // When appendTokenDomainParams returns false the request is dropped without notice. The
        // first trailing flag sits where list passes its useCache value, and it is true here.
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            RequestManager.getReq(context, Paths.url("/api2/task/info2?"), params, callback, true, false);
        }
    }

    /**
     * 开始项目
     * @param tid
     * @param callback
     */
    public static void taskStart(Context context, String tid, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/taskStart/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // Uses the getReq overload without the two trailing flags. acceptBatchTask calls this
            // same start endpoint.
            RequestManager.getReq(context, Paths.url("/api2/task/start?"), params, callback);
        }
    }

    /**
     * 添加子任务
     * @param tid
     * @param content
     * @param callback
     */
    public static void addTaskTodo(Context context, String tid, String content, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(content)) {
            Lg.w("TaskReq/addTaskTodo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // The task id goes under app_id, not id, as it does in completeTodo and
            // uncompleteTodo.
            params.put("app_id", tid);
            try {
                // The text is form-encoded as UTF-8 before it enters the map, so "a b" becomes
                // "a+b". UTF-8 is always available in Java, so the catch, which prints the trace
                // and keeps the raw text, should not run.
                content = URLEncoder.encode(content,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.put("content", content);
            RequestManager.getReq(context, Paths.url("/api2/task/addtodo?"), params, callback);
        }
    }

    /**
     * 更新子任务
     * @param tid
     * @param content
     * @param callback
     */
    public static void updateTaskTodo(Context context, String tid, String content, RequestCallback<JMTaskTodoWrap> callback) {
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(content)) {
            Lg.w("TaskReq/updateTaskTodo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            params.put("content", content);
            // Sent as a POST. The content goes in exactly as given, without the URL-encoding that
            // addTaskTodo applies.
            RequestManager.postReq(context, Paths.url("/api2/task/updatetodo?"), params, callback);
        }
    }

    /**
     * 更新普通任务
     * @param tid
     * @param taskparams
     * @param callback
     */
    public static void updateNormalTask(Context context, String tid, Map<String, String> taskparams, RequestCallback<JMTaskWrap> callback) {
        // A null map is rejected. An empty map passes and sends only id and the session fields.
        if (TextUtils.isEmpty(tid) || taskparams == null) {
            Lg.w("TaskReq/updateNormalTask/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // putAll runs after id is set, so an "id" key inside taskparams replaces tid. For
            // example, tid "7" with taskparams {id:"9"} posts id=9.
            params.putAll(taskparams);
            RequestManager.postReq(context, Paths.url("/api2/task/update2?"), params, callback);
        }
    }

    /**
     * 确认完成项目
     * @param tid
     * @param data 额外的请求参数，可为空
     * @param callback
     */
    public static void complete(Context context, String tid, Map<String, String> data, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/complete/params error.");
            return;
        }

        // A null data map is replaced by a new one. A non-null map is changed in place: it gains
        // the session fields and id, and the caller sees those keys afterwards.
        if (data == null) data = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(data)) {
            // id is put last, so it overrides any id the caller placed in data.
            data.put("id", tid);
            RequestManager.getReq(context, Paths.url("/api2/task/complete?"), data, callback);
        }
    }

    /**
     * 完成子任务
     * @param tid
     * @param tTodoId
     * @param callback
     */
    public static void completeTodo(Context context, String tid, String tTodoId, RequestCallback<TaskTodoWrap> callback) {
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(tTodoId)) {
            Lg.w("TaskReq/completeTodo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("app_id", tid);
            params.put("id", tTodoId);
            RequestManager.getReq(context, Paths.url("/api2/task/completetodo?"), params, callback);
        }
    }

    /**
     * 取消完成子任务
     * @param tid
     * @param tTodoId
     * @param callback
     */
    public static void uncompleteTodo(Context context, String tid, String tTodoId, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(tTodoId)) {
            Lg.w("TaskReq/uncompleteTodo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // Takes the same two ids as completeTodo, but calls the uncomplete endpoint and
            // returns a plain BaseWrap.
            params.put("app_id", tid);
            params.put("id", tTodoId);
            RequestManager.getReq(context, Paths.url("/api2/task/uncompletetodo?"), params, callback);
        }
    }

    /**
     * 取消完成项目
     * @param tid
     * @param memo 取消完成原因
     * @param callback
     */
    public static void uncomplete(Context context, String tid, String memo, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/uncomplete/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // The reason text is optional and is sent only when it is non-empty.
            if (!TextUtils.isEmpty(memo)) {
                params.put("memo", memo);
            }
            RequestManager.getReq(context, Paths.url("/api2/task/uncomplete?"), params, callback);
        }
    }

    /**
     * 执行人取消已点击过的完成按钮
     * @param tid
     * @param callback
     */
    public static void executorCancelComplete(Context context, String tid, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/unconfirm/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // Takes only the task id. The endpoint is unconfirm, separate from the uncomplete
            // endpoint used for the reverse of complete.
            RequestManager.getReq(context, Paths.url("/api2/task/unconfirm?"), params, callback);
        }
    }

    /**
     * 关注项目
     * @param tid
     * @param callback
     */
    public static void follow(Context context, String tid, RequestCallback<TaskFollowWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/follow/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // follow and unfollow differ only in their endpoint. Both return a TaskFollowWrap.
            RequestManager.getReq(context, Paths.url("/api2/task/follow?"), params, callback);
        }
    }

    /**
     * 取消关注项目
     * @param tid
     * @param callback
     */
    public static void unfollow(Context context, String tid, RequestCallback<TaskFollowWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/unfollow/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            RequestManager.getReq(context, Paths.url("/api2/task/unfollow?"), params, callback);
        }
    }

    /**
     * 任务的类别
     * @param callback
     */
    public static void category(Context context, RequestCallback<TaskCategoryWrap> callback) {
        // There are no arguments to check. The map holds only the session fields.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Both trailing flags match taskInfo, so the category list can come from cache.
            RequestManager.getReq(context, Paths.url("/api2/task/categorys?"), params, callback, true, false);
        }
    }

    /**
     * 删除任务子任务
     * @param id
     * @param callback
     */
    public static void deleteTodo(Context context, String id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/deleteTodo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/deletetodo?"), params, callback);
        }
    }

    /**
     * 子任务列表
     * @param tid
     * @param callback
     */
    public static void todoList(Context context, String tid, RequestCallback<TaskTodoListWrap> callback) {
        if (TextUtils.isEmpty(tid)) {
            Lg.w("TaskReq/todoList/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", tid);
            // Like taskInfo, this passes true as the first trailing flag.
            RequestManager.getReq(context, Paths.url("/api2/task/todolists?"), params, callback, true, false);
        }
    }

    /**
     * 暂停任务
     * @param id
     * @param callback
     */
    public static void pause(Context context, String id, RequestCallback<BaseWrap> callback) {
        // pause, restart and delete share one shape: a non-empty id check, then a getReq with only
        // id and the session fields.
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/pause/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/pause?"), params, callback);
        }
    }

    /**
     * 重启任务
     * @param id
     * @param callback
     */
    public static void restart(Context context, String id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/restart/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/restart?"), params, callback);
        }
    }

    /**
     * 删除任务
     * @param id
     * @param callback
     */
    public static void delete(Context context, String id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/restart/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // Uses the short getReq overload, like pause and restart.
            RequestManager.getReq(context, Paths.url("/api2/task/delete?"), params, callback);
        }
    }

    /**
     * 任务列表，sk 不为 null 时按关键字搜索
     * @param status
     * @param pageno
     * @param sk
     * @param flag
     * @param callback
     */
    public static void list(Context context, String status, int pageno, String sk, String flag, RequestCallback<TaskListWrap> callback) {
        // Only a null callback is rejected. status, sk and flag are not checked.
        if (null == callback) {
            Lg.w("TaskReq/list/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            String reqPath;
            // The page size is fixed at 20, and flag starts as "0" so the key is always present.
            params.put("pagesize", "20");
            params.put("flag", String.valueOf(0));

            // A null sk selects the plain status listing. Any non-null sk, even "", selects
            // keyword search on lists2.
            if (sk == null) {
                reqPath = "/api2/task/tasks?";
                params.put("status", status);
                params.put("pageno", String.valueOf(pageno));
                // The caller's flag replaces the default only in this branch. In the keyword
                // branch flag stays "0", and neither status nor pageno is sent.
                if (!StringUtils.isEmpty(flag)){
                    params.put("flag", flag);
                }
            } else {
                reqPath = "/api2/task/lists2?";
                params.put("filterType", "keyword");
                params.put("sk", sk);
            }

            // Caching applies only to the first page of a non-search listing. pageno 0 with sk
            // null gives true, and pageno 1 gives false. TextUtils.isEmpty also treats "" as
            // empty, so sk "" with pageno 0 gives true while still using the keyword path.
            boolean useCache = pageno == 0 && TextUtils.isEmpty(sk);
            RequestManager.getReq(context, Paths.url(reqPath), params, callback, useCache, false);
        }
    }


    /**
     * 根据不同筛选返回任务列表
     * @param context
     * @param taskFiltrate
     * @param callback
     */
    public static void filtrateTasks(Context context, TaskFiltrate taskFiltrate, RequestCallback<? extends BaseWrap> callback) {
        // When hasNoLimit returns true, nothing is sent.
        if (taskFiltrate == null || taskFiltrate.hasNoLimit()) {
            Lg.w("TaskReq/filtrateTasks/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // A negative taskType leaves type out. Zero and above are sent.
            if (taskFiltrate.taskType >= 0) {
                params.put("type", String.valueOf(taskFiltrate.taskType));
            }
            if (taskFiltrate.categorys != null && taskFiltrate.categorys.length > 0) {
                // Categories become a JSON-style array with each entry in double quotes. For
                // example, {"a","b"} gives ["a","b"]. A comma goes only between entries, so none
                // trails.
                StringBuffer categorys = new StringBuffer("[");
                int size = taskFiltrate.categorys.length;
                for (int i = 0; i < size; i++) {
                    String cate = taskFiltrate.categorys[i];
                    categorys.append("\"").append(cate).append("\"");
                    if (i < size - 1) {
                        categorys.append(",");
                    }
                }
                categorys.append("]");
                params.put("categorys", categorys.toString());
            }
            // The time range is sent only when both bounds are positive. A single bound on its own
            // is dropped.
            if (taskFiltrate.startSecond > 0 && taskFiltrate.endSecond > 0) {
                params.put("start_time", String.valueOf(taskFiltrate.startSecond));
                params.put("end_time", String.valueOf(taskFiltrate.endSecond));
            }
            // Executors map to accept_ids and dispatchers to creator_ids, both joined by
            // spellIDsFromUserList. An empty list omits its key.
            if (taskFiltrate.executors != null && taskFiltrate.executors.size() > 0) {
                params.put("accept_ids", ReqUtil.spellIDsFromUserList(taskFiltrate.executors));
            }
            if (taskFiltrate.dispatchers != null && taskFiltrate.dispatchers.size() > 0) {
                params.put("creator_ids", ReqUtil.spellIDsFromUserList(taskFiltrate.dispatchers));
            }

            RequestManager.getReq(context, Paths.url("/api2/task/filter?"), params, callback);
        }
    }

    /**
     * 检查创建任务权限
     * @param context
     * @param role_id       任务模板 id
     * @param name          任务名字
     * @param acceptList List 批量是有多个
     * @param callback
     */
    public static void nodecheck(Context context, String role_id,String name,  List<GlobalContact> acceptList, RequestCallback<CheckNodeWrap> callback) {
        // No arguments are checked, so a null role_id or name enters the map as a null value.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("role_id", role_id);//任务模板 id
            params.put("name", name);//任务名字
            //用户列表 id
            if (acceptList != null) {
                // Builds a JSONArray of contact ids, so ids u1 and u2 give ["u1","u2"]. A null
                // list omits accepts entirely, while an empty list sends [].
                JSONArray array = new JSONArray();
                for (GlobalContact contact : acceptList) {
                    array.put(contact.id);
                }
                params.put("accepts", array.toString());
            }
            // Sent as a POST with both trailing flags false.
            RequestManager.postReq(context, Paths.url("/api2/task/nodecheck?"), params, callback, false, false);
        }
    }

    /**
     * 批量 父任务详情
     * @param context
     * @param id
     * @param callback
     */
    public static void batchTaskInfo(Context context, String id, RequestCallback<? extends BaseWrap> callback) {
        // Calls the same info2 endpoint as taskInfo, but the wildcard callback type lets the
        // caller pick the wrapper that suits a batch parent.
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/batchTaskInfo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/info2?"), params, callback, true, false);
        }
    }

    /**
     * 批量 子任务详情
     * @param context
     * @param id
     * @param callback
     */
    public static void batchChildTaskInfo(Context context, String id, int status, int pageno, int pagesize, RequestCallback<BatchChildTaskWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/batchChildTaskInfo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // Status values 1 to 4 are kept. Anything else, such as 5 or -1, becomes 0.
            status = status <= 0 || status >= 5 ? 0 : status;
            params.put("status", String.valueOf(status));
            // A negative pageno is sent as 0. The cache flag below still tests the original value,
            // so pageno -1 sends 0 with the flag false.
            params.put("pageno", String.valueOf(pageno < 0 ? 0 : pageno));
            // A pagesize of 0 or less becomes 20. For example, 0 sends pagesize=20.
            pagesize = pagesize <= 0 ? 20 : pagesize;
            params.put("pagesize", String.valueOf(pagesize));
            RequestManager.getReq(context, Paths.url("/api2/task/childtask?"), params, callback, pageno == 0, false);
        }
    }

    /**
     * 获取提交的表单json 数据
     * @param context
     * @param id
     * @param status
     * @param pageno
     * @param pagesize
     * @param callback
     */
    public static void batchFormList(Context context, String id, int status, int pageno, int pagesize, RequestCallback<TaskFormDatasWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/batchFormList/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // Unlike batchChildTaskInfo, status is sent here without clamping.
            params.put("status", String.valueOf(status));
            params.put("pageno", String.valueOf(pageno < 0 ? 0 : pageno));
            pagesize = pagesize <= 0 ? 20 : pagesize;
            params.put("pagesize", String.valueOf(pagesize));
            RequestManager.getReq(context, Paths.url("/api2/task/formlist?"), params, callback, pageno == 0, false);
        }
    }


    /**
     * 接受任务
     * @param context
     * @param id
     * @param callback
     */
    public static void acceptBatchTask(Context context, String id, RequestCallback<BaseWrap> callback) {
        // Accepting a batch task calls the same start endpoint as taskStart.
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/acceptBatchTask/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/start?"), params, callback);
        }
    }

    /**
     * 批量确认
     * @param context
     * @param ids
     * @param memo
     * @param comment
     * @param callback
     */
    public static void confirmBatchTask(Context context, List<String> ids, String memo, String comment, RequestCallback<BaseWrap> callback) {
        // A null or empty list is rejected. A list holding only empty strings passes and sends
        // ids=[].
        if (ids == null || ids.size() == 0) {
            Lg.w("TaskReq/confirmBatchTask/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // Appends each non-empty id in quotes followed by a comma, then strips the last comma.
            // For example, ids [a, "", b] build ["a","b",, which becomes ["a","b"]. If every id is
            // empty the buffer is just "[", no comma is stripped, and the result is [].
            StringBuffer buffer = new StringBuffer("[");
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    buffer.append('"').append(id).append("\",");
                }
            }

            if (buffer.charAt(buffer.length() - 1) == ',') {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            buffer.append("]");
            params.put("ids", buffer.toString());

            if (!TextUtils.isEmpty(memo)) {
                params.put("memo", memo);
            }

            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }

            // flag "true" goes to the same complete endpoint that complete() and
            // cancelConfirmBatchTask use. cancelConfirmBatchTask sends "false" there, and
            // complete() sends flag only if the caller put it in data.
            params.put("flag", String.valueOf(true));
            RequestManager.getReq(context, Paths.url("/api2/task/complete?"), params, callback);
        }
    }


    /**
     * 取消确认
     * @param context
     * @param id
     * @param callback
     */
    public static void cancelConfirmBatchTask(Context context, String id, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/cancelConfirmBatchTask/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // Sends one id rather than an ids array, with flag "false", to the complete endpoint.
            params.put("flag", String.valueOf(false));
            RequestManager.getReq(context, Paths.url("/api2/task/complete?"), params, callback);
        }
    }

    /**
     * 设置取消完成
     * @param context
     * @param ids
     * @param memo
     * @param callback
     */
    public static void setBatchTaskUncomplete(Context context, List<String> ids, String memo, RequestCallback<BaseWrap> callback) {
        if (ids == null || ids.size() == 0) {
            Lg.w("TaskReq/setBatchTaskUncomplete/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // Builds the same quoted id array as confirmBatchTask. For example, [x, y] gives
            // ["x","y"], and all-empty ids give [].
            StringBuffer buffer = new StringBuffer("[");
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    buffer.append('"').append(id).append("\",");
                }
            }

            if (buffer.charAt(buffer.length() - 1) == ',') {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            buffer.append("]");
            params.put("ids", buffer.toString());

            if (!TextUtils.isEmpty(memo)) {
                params.put("memo", memo);
            }
            // Uses the same uncomplete endpoint as the single-task uncomplete, but sends an ids
            // array instead of id.
            RequestManager.getReq(context, Paths.url("/api2/task/uncomplete?"), params, callback);
        }
    }

    /**
     * 批量导出
     * @param context
     * @param id
     * @param callback
     */
    public static void batchexcel(Context context, String id, RequestCallback<FileDetailWrap> callback) {
        // id is not checked and goes into the map as given. Both trailing flags are false, so the
        // export result is not served from cache.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            RequestManager.getReq(context, Paths.url("/api2/task/batchexcel?"), params, callback, false, false);
        }
    }

    /**
     * 批量任务提醒
     * @param context
     * @param id
     * @param status
     * @param callback
     */
    public static void batchPrompt(Context context, String id, int status, RequestCallback<BaseWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // id and the numeric status are sent without any check or clamping.
            params.put("id", id);
            params.put("status", String.valueOf(status));
            RequestManager.getReq(context, Paths.url("/api2/task/prompt?"), params, callback);
        }
    }

    /**
     * 获取用户列表的 部门信息
     * @param context
     * @param callback
     */
    public static void deptsOfUids(Context context, List<GlobalContact> users, RequestCallback<DeptStructWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Builds a uids array from contact ids and skips contacts whose id is empty. For
            // example, ids u1, "", u2 give ["u1","u2"].
            StringBuffer buffer = new StringBuffer("[");
            for (GlobalContact user : users) {
                if (!TextUtils.isEmpty(user.id)) {
                    buffer.append('"').append(user.id).append("\",");
                }
            }

            if (buffer.charAt(buffer.length() - 1) == ',') {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            buffer.append("]");
            params.put("uids", buffer.toString());
            // Sent as a POST, unlike the other array-building calls here, which use getReq.
            RequestManager.postReq(context, Paths.url("/api2/task/deptsbyuids?"), params, callback);
        }
    }

    /**
     * 创建批量任务
     * @param context
     * @param task
     * @param newFiles
     * @param callback
     */
    public static void createBatchTask(Context context, JMTask task, List<JMAttachment> newFiles, RequestCallback<JMTaskWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // toUploadParams supplies the task fields. If it returns null the method returns,
            // sending nothing and never calling the callback.
            Map<String, String> taskParams = task.toUploadParams();
            if (taskParams == null) {
                return ;
            }
            params.putAll(taskParams);

            // The files table is passed to postReq even when it stays empty.
            Hashtable<String, List<String>> files = new Hashtable<>();
            if (newFiles != null && newFiles.size() > 0) {
                List<String> localFileContainer = new ArrayList<>();
                // divideAttachmentsForUpload splits newFiles. Paths it adds to localFileContainer
                // go as multipart parts under pic[], and the string it returns, when non-empty,
                // goes as jwfiles.
                String jwfiles = ReqUtil.divideAttachmentsForUpload(newFiles, localFileContainer);
                if (localFileContainer.size() > 0) {
                    files.put("pic[]", localFileContainer);
                }

                if (!TextUtils.isEmpty(jwfiles)) {
                    params.put("jwfiles", jwfiles);
                }
            }
            // Calls the postReq overload that takes the files table, at the same create2 endpoint
            // as createNormalTask.
            RequestManager.postReq(context, Paths.url("/api2/task/create2?"), params, files, callback);
        }
    }

    /**
     * 更新批量任务
     * @param context
     * @param task
     * @param newFiles
     * @param callback
     */
    public static void updateBatchTask(Context context, JMTask task, List<JMAttachment> newFiles, RequestCallback<JMTaskWrap> callback) {
        // Unlike createBatchTask, this requires a non-null task with a non-empty id before
        // building anything.
        if (task == null || TextUtils.isEmpty(task.id)) {
            Lg.w("TaskReq/updateBatchTask/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // No id key is added here. Besides the session fields, the posted keys come only from
            // toUploadParams and the attachment split.
            Map<String, String> taskParams = task.toUploadParams();
            if (taskParams == null) {
                return ;
            }
            params.putAll(taskParams);

            Hashtable<String, List<String>> files = new Hashtable<>();
            if (newFiles != null && newFiles.size() > 0) {
                List<String> localFileContainer = new ArrayList<>();
                String jwfiles = ReqUtil.divideAttachmentsForUpload(newFiles, localFileContainer);
                if (localFileContainer.size() > 0) {
                    files.put("pic[]", localFileContainer);
                }

                if (!TextUtils.isEmpty(jwfiles)) {
                    params.put("jwfiles", jwfiles);
                }
            }
            // Posts to the same update2 endpoint as updateNormalTask, but with the multipart files
            // table.
            RequestManager.postReq(context, Paths.url("/api2/task/update2?"), params, files, callback);
        }
    }

    /**
     * 创建普通任务
     * @param context
     * @param name
     * @param desc
     * @param stopTime
     * @param tags
     * @param acceptUsers
     * @param watchers
     * @param callback
     */
    public static void createNormalTask(Context context, String name, String desc, String stopTime, String[] tags, List<GlobalContact> acceptUsers, List<GlobalContact> watchers, RequestCallback<JMTaskWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            // type is fixed at 0, and name, desc and plan_complete_at go in as given, including
            // null.
            params.put("type", String.valueOf(0));
            params.put("name", name);
            params.put("desc", desc);
            params.put("plan_complete_at", stopTime);
            if (tags != null && tags.length > 0) {
                StringBuilder tagsb = new StringBuilder("[");
                List<String> validTags = new ArrayList<>();
                for (int i = 0; i < tags.length; i++) {
                    // Each element is trimmed, so every tags entry must be non-null. Blank entries
                    // are dropped.
                    String tag = tags[i].trim();
                    if (!TextUtils.isEmpty(tag)) {
                        validTags.add(tag);
                    }
                }
                if (validTags.size() > 0) {
                    for (String tag : validTags) {
                        // Each tag becomes {"name":...,"type":"jw_n_tag"}, and JSONObject.quote
                        // adds the quotes and escapes. For example, {" x ", " "} gives
                        // [{"name":"x","type":"jw_n_tag"}]. If every tag is blank, comma removal
                        // is skipped and "[]" is still sent.
                        String s = "{\"name\":" + JSONObject.quote(tag) + ",\"type\":\"jw_n_tag\"},";
                        tagsb.append(s);
                    }
                    tagsb.deleteCharAt(tagsb.length() - 1);
                }
                tagsb.append("]");
                params.put("tags", tagsb.toString());
            }
            if (acceptUsers != null && acceptUsers.size() > 0) {
                StringBuilder sb = new StringBuilder("[");
                for (GlobalContact user : acceptUsers) {
                    // Each accept entry carries the type, the id placed between quotes as is, and
                    // the name quoted by JSONObject.quote. This block runs only for a non-empty
                    // list, so deleteCharAt always removes a trailing comma.
                    String s = "{\"type\":\"jw_n_user\",\"id\":\"" + user.id + "\",\"name\":" + JSONObject.quote(user.name) + "},";
                    sb.append(s);
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                params.put("accepts", sb.toString());
            }
            if (watchers != null && watchers.size() > 0) {
                StringBuilder wsb = new StringBuilder("[");
                for (GlobalContact user : watchers) {
                    // Watcher entries carry only type and id and are sent under the key watcher.
                    String s = "{\"type\":\"jw_n_user\",\"id\":\"" + user.id + "\"},";
                    wsb.append(s);
                }
                wsb.deleteCharAt(wsb.length() - 1);
                wsb.append("]");
                params.put("watcher", wsb.toString());
            }
            RequestManager.postReq(context, Paths.url("/api2/task/create2?"), params, callback);
        }
    }


    /**
     * 执行人提交
     * @param context
     * @param id
     * @param existAttachs
     * @param attachments
     * @param form 提交的 动态表单数据
     * @param callback
     */
    public static void executorComplete(Context context, String id, List<JMAttachment> existAttachs, List<JMAttachment> attachments, JMBatchTaskForm form, String workhours, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id)) {
            Lg.w("TaskReq/executorComplete/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if(ReqUtil.appendTokenDomainParams(params)) {
            params.put("id", id);
            // workhours is put even when it is null or empty.
            params.put("workhours",workhours);
            if (existAttachs != null && existAttachs.size() > 0) {
                // Attachments that already exist are formatted by formatCloudAttachmentsForUpload
                // into attachments, kept apart from the new files below.
                params.put("attachments", ReqUtil.formatCloudAttachmentsForUpload(existAttachs));
            }

            Hashtable<String, List<String>> files = new Hashtable<>();
            if (attachments != null && attachments.size() > 0) {
                List<String> localFileContainer = new ArrayList<>();
                // New attachments are split the same way as in createBatchTask: local paths go
                // under pic[], the remainder goes as jwfiles.
                String jwfiles = ReqUtil.divideAttachmentsForUpload(attachments, localFileContainer);
                if (localFileContainer.size() > 0) {
                    files.put("pic[]", localFileContainer);
                }

                if (!TextUtils.isEmpty(jwfiles)) {
                    params.put("jwfiles", jwfiles);
                }
            }

            if (form != null) {
                // The form is serialized with the shared ObjCache Gson instance and sent as
                // formdata. A null form leaves the key out.
                params.put("formdata", ObjCache.GLOBAL_GSON.toJson(form));
            }
            // Posts to the confirm endpoint with the multipart files table.
            RequestManager.postReq(context, Paths.url("/api2/task/confirm?"), params, files, callback);
        }
    }

    /**
     * 我的待办统计
     * @param context
     * @param callback
     */
    public static void statistics(Context context, RequestCallback<TaskStatisticsWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // Sends only the session fields, using the short getReq overload.
            RequestManager.getReq(context, Paths.url("/api2/task/stat?"), params, callback);
        }
    }


}
