/*
 * Task record plus the logic that flattens it into the string map sent when a task is created or
 * edited. getProgressColorByStatus maps a status string to a progress bar color. toUploadParams
 * reads the task's fields, roles, watchers, form schema, requirements and attachments, and encodes
 * the nested parts as JSON text through org.json, the shared Gson instance in ObjCache and
 * ReqUtil. Building the map also changes the task: blank form item types become "input", and a
 * confirm node without selectMembers takes its members list.
 */
package com.synetix.joywok.data;

import android.text.TextUtils;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.net.ReqUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JMTask extends JMData {

    /**
     * Status values compared against the status field; getProgressColorByStatus matches all of
     * them except STATUS_CANCLE by name.
     */
    public static final String STATUS_GOING = "jw_task_ing";
    public static final String STATUS_COMPLETE = "jw_task_complete";
    public static final String STATUS_UN_CONFIRM = "jw_task_confirm";
    public static final String STATUS_UN_ACCEPT = "jw_task_unaccept";
    public static final String STATUS_PAUSE = "jw_task_pause";
    public static final String STATUS_OVERCOM = "jw_task_overcom";
    public static final String STATUS_OVERDUE = "jw_task_overdue";
    public static final String STATUS_CANCLE = "jw_task_cancle";

    public String id;
    public String name;
    /**
     * Sent as "content" only when sub_type is 2.
     */
    public String content;
    /**
     * Always sent as a decimal string under "type".
     */
    public int type;
    public int grade;
    public int progress;
    public String level;
    public int created_at;
    public int confirm_at;
    public int pause_at;
    public int completed_at;
    public int accept_at;
    public ArrayList<JMAttachment> attachments;
    public JMUser[] accepts;
    public JMUser[] watchers;
    public int accept_num;
    public String status;
    public int del_flag;
    public int isfollow;

    public String space;
    public String category;
    public int updated_at;

    /**
     * Serialized with Gson and sent only when sub_type is 1.
     */
    public JMBatchTaskForm schema;
    public String tags;

    public JMUser creator;
    public String creator_id;
    public String desc;
    public String pinyin;
    public JMRole jmRole;

    public int todos_num;
    public int todos_complete_num;
    public int sub_type;
    public String child_id;
    public String logo;

    /**
     * When non-null, sent as Gson JSON under "require"; when null, the key is left out.
     */
    public JMTaskRequire require=null;
    public ArrayList<JMRole> confirm_nodes;
    public ArrayList<JMRole> accept_role;

    /**
     * Returns opaque ARGB colors. STATUS_GOING and STATUS_UN_CONFIRM give green 0xFF269220,
     * STATUS_OVERDUE and STATUS_OVERCOM give 0xFFEB3B00, and STATUS_COMPLETE gives blue
     * 0xFF3E71DC. Every other value, including STATUS_CANCLE and null, gets the same grey as
     * unaccepted and paused.
     */
    public static int getProgressColorByStatus(String status) {
        if (STATUS_GOING.equals(status) || STATUS_UN_CONFIRM.equals(status)) {
            return 0xFF269220;
        } else if (STATUS_OVERDUE.equals(status) || STATUS_OVERCOM.equals(status)) {
            return 0xFFEB3B00;
        } else if (STATUS_COMPLETE.equals(status)) {
            return 0xFF3E71DC;
        } else if (STATUS_UN_ACCEPT.equals(status) || STATUS_PAUSE.equals(status)) {
            return 0xFF999999;
        }

        return 0xFF999999;
    }

    /**
     * Always sent as a decimal string, so an unset value goes out as "0".
     */
    public long plan_complete_at;

    public boolean isShowAnim = false;//是否显示任务状态切换的动画效果

    public static class JMTaskRequire implements Serializable{

        public int achievement=0;
        public int photo=0;

    }


    /**
     * Returns a new map on each call. Optional fields are skipped when empty, but name, type,
     * plan_complete_at and sub_type are always put, and name may be a null value in the HashMap.
     */
    public Map<String,String> toUploadParams(){
        Map<String,String> params= new HashMap<>();
        // id is omitted when null or empty.
        if(!TextUtils.isEmpty(id)) {
            params.put("id",id);
        }
        params.put("type",String.valueOf(type));
        params.put("name",name);
        params.put("plan_complete_at",String.valueOf(plan_complete_at));
        if(!TextUtils.isEmpty(desc))
        params.put("desc",desc);
        if(!TextUtils.isEmpty(tags))
        params.put("tags",tags);
        // "accepts" is one JSON object holding an optional "roles" array with a single role and an
        // optional "uids" array of user ids. If accepts or jmRole is non-null but both are empty,
        // it is still sent as "{}".
        if(accepts!=null||jmRole!=null){
            JSONObject object=new JSONObject();
            // The role entry is added only when it has at least one selected member; its members
            // array lists the contact ids.
            if(jmRole!=null&&jmRole.selectMembers!=null&&jmRole.selectMembers.size()>0){
                JSONArray roleJR=new JSONArray();
                JSONObject role=new JSONObject();
                JSONArray contactArr=new JSONArray();
                if(jmRole.selectMembers!=null){
                    for(GlobalContact contact:jmRole.selectMembers){
                        contactArr.put(contact.id);
                    }
                }
                // JSONObject.put throws a checked JSONException; it is printed and skipped, so a
                // failed put leaves that key out while the rest of the map is still built.
                try {
                    role.put("members",contactArr);
                    role.put("name",jmRole.name);
                    role.put("id",jmRole.id);
                    roleJR.put(role);
                    object.put("roles",roleJR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(accepts!=null&&accepts.length>0){
                JSONArray jsonArray=new JSONArray();
                for (JMUser jmUser:accepts){
                    jsonArray.put(jmUser.id);
                }
                try {
                    object.put("uids",jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            params.put("accepts",object.toString());
        }
        if(watchers!=null&&watchers.length>0){
            // Builds the JSON array text by hand. Example: watchers with ids a and b give
            // ["a","b"]. The length check above guarantees a trailing comma exists to delete.
            StringBuilder stringBuilder=new StringBuilder("[");
            for(JMUser jmUser:watchers){
                stringBuilder.append("\""+jmUser.id+"\",");
                }
            stringBuilder.deleteCharAt(stringBuilder.length()-1);//删除最后的逗号
            stringBuilder.append("]");
            params.put("watchers",stringBuilder.toString());
        }
        // Same null-or-empty rule as the TextUtils checks, through commons-lang3.
        if(!StringUtils.isEmpty(category)){
            params.put("category",category);
        }
        params.put("sub_type",""+this.sub_type);
        // sub_type 1 sends the form schema, 2 sends content, and any other value sends neither;
        // sub_type itself is always sent.
        if(this.sub_type==1){
            if(schema!=null&&schema.schema!=null){
                // Changes the task's own form items in place, so the "input" default stays after
                // the call.
                for(JMBatchTaskFormItem formItem:schema.schema){
                    if(TextUtils.isEmpty(formItem.type)){
                        formItem.type="input";
                    }
                }
            }
            // A null schema is serialized by Gson as the text "null".
            String schemaStr=ObjCache.GLOBAL_GSON.toJson(schema);
            params.put("schema",schemaStr);
        }else if(this.sub_type==2){
            params.put("content",content);
        }
        // Each confirm node becomes {id, name, members}; the members key appears only when the
        // role has at least one contact. A non-null empty list is sent as "[]".
        if(confirm_nodes!=null){
            JSONArray roleArray=new JSONArray();
            for(JMRole role:confirm_nodes){
                JSONObject object=new JSONObject();
                try {
                    object.put("id",role.id);
                    object.put("name",role.name);
                    // This fallback assigns the same list object, so afterwards the role's
                    // selectMembers and members are one list, and later calls see it already set.
                    if(role.selectMembers==null){
                        role.selectMembers=role.members;
                    }
                    if(role.selectMembers!=null&&role.selectMembers.size()>0){
                        JSONArray contactArray=new JSONArray();
                        for (GlobalContact contact:role.selectMembers){
                            contactArray.put(contact.id);
                        }
                        object.put("members",contactArray);
                    }
                    roleArray.put(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            params.put("confirm_nodes",roleArray.toString());
        }
        if(require!=null){
            String jmTaskR=ObjCache.GLOBAL_GSON.toJson(require);
            params.put("require",jmTaskR);
        }
        // Attachment formatting is handled by ReqUtil.formatCloudAttachmentsForUpload.
        if(attachments!=null&&attachments.size()>0){
            params.put("attachments",ReqUtil.formatCloudAttachmentsForUpload(attachments));
        }
        return  params;
    }
}
