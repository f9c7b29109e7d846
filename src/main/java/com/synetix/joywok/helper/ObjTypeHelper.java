/*
 * Maps object type codes such as "jw_n_group" to a display name and to the detail screen to open.
 * Unmatched codes fall back to the code itself for the name and to no navigation.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.task.TaskDetailActivity;

public class ObjTypeHelper {
    
    /**
     * Only group and dept get localized names; task, project, events and unknown codes return the
     * type string unchanged.
     */
    public static String getObjName(Context context, String type) {
        String name = type;
        if ("jw_n_group".equals(type)) {
            name = context.getString(R.string.action_group);
        } else if ("jw_n_dept".equals(type)) {
            name = context.getString(R.string.app_type_dept);
        } else if ("jw_n_task".equals(type)) {
        } else if ("jw_n_project".equals(type)) {
        } else if ("jw_n_events".equals(type)) {
        }
        return name;
    }
    
    /**
     * Groups and departments both open GroupDetailActivity3, while project and unknown codes open
     * nothing. Every opened intent carries the id as "app_id", and events also carry it as
     * "JMEventID".
     */
    public static void startActivity(Context context, String type, String id) {
        Intent intent = null;
        if ("jw_n_group".equals(type)) {
            intent = new Intent(context, GroupDetailActivity3.class);
        } else if ("jw_n_dept".equals(type)) {
            intent = new Intent(context, GroupDetailActivity3.class);
        } else if ("jw_n_task".equals(type)) {
            intent = new Intent(context, TaskDetailActivity.class);
        } else if ("jw_n_project".equals(type)) {
        } else if ("jw_n_events".equals(type)) {
            intent = new Intent(context, EventActivity.class);
            intent.putExtra("JMEventID", id);
        }
        if (intent != null ) {
            intent.putExtra("app_id", id);
            context.startActivity(intent);
        }
    }

}
