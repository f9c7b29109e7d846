/*
 * Builds and starts Intents that open the contact selector, or EventsInviteUserActivity for
 * invitations. Each screen is configured through string-keyed extras: title, data source, a
 * DataType mask, select mode, and flags for the myself, public and common-use entries. Initial
 * selections are not put in the Intent; they are copied into the static
 * ObjCache.sCachedSelectedContacts and only a boolean extra marks them, so each launch overwrites
 * what an earlier one cached. Exclusions travel as a list of ids. Every launcher except
 * selectUsersForMUCWithIntent starts for a result under the caller's request code.
 */
package com.synetix.joywok.contact.selector;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.global.ObjCache;

import java.util.ArrayList;

/**
 * Static launchers for the selector screens. Each one sets the extras the screen reads. The
 * single-pick launchers use SELECT_MODE_SIGLE, the multi-pick ones SELECT_MODE_MUL_IMG or _MUL_TXT.
 */
public class GlobalContactSelectorHelper
{
    public static void selectSingleUser(Activity context, int reqCode, int selectorTitle, boolean showMyself) {
        // Lists users of the current domain for a single pick; showMyself decides whether the
        // current user appears.
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(selectorTitle));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_show_myself_item", showMyself);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
        context.startActivityForResult(intent, reqCode);
        // The fade transition is applied right after starting, so it affects this screen change.
        context.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * At联系人
     */
    public static void selectContactForAt(Fragment context, int reqCode, int selectorTitle) {
        // A detached fragment has no activity; in that case nothing is launched.
        Activity activity = context.getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
            intent.putExtra("extra_title", context.getString(selectorTitle));
            intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
            intent.putExtra("extra_data_type", GlobalContact.DataType.ALL);
            intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
            // Common-use objects are listed first, using the same grouping value as the Activity
            // overload.
            intent.putExtra("extra_show_common_use_objs", true);
            intent.putExtra("extra_share_scope_grouping", 2);
            // Starting through the fragment routes the result to the fragment's onActivityResult
            // rather than the activity's.
            context.startActivityForResult(intent, reqCode);
            activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * At联系人
     */
    public static void selectContactForAt(Activity context, int reqCode, int selectorTitle) {
        // The extras are identical to the fragment overload, but the result is delivered to the
        // activity.
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(selectorTitle));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.ALL);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_share_scope_grouping", 2);
        context.startActivityForResult(intent, reqCode);
        context.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * 帖子分享范围选择
     * @param mObjectList   已经选择的item
     */
    public static void snsShareScope(Activity activity, int reqCode, ArrayList<GlobalContact> mObjectList) {
        // Multi-pick over all data types with the public item shown; entries that were already
        // chosen may be unselected.
        Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", activity.getResources().getString(R.string.select_target));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.ALL);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_TXT);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_public_item", true);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        intent.putExtra("extra_share_scope_grouping", 1);
        // Copying decouples the cache from the caller's list; mObjectList must be non-null, or the
        // copy constructor throws.
        ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
        intent.putExtra("extra_initial_has_selected_data", true);
        activity.startActivityForResult(intent, reqCode);
    }

    //邀请
    public static void eventsInviteUser(Activity activity, int reqCode, ArrayList<GlobalContact> mObjectList) {
        // Invitations use their own screen but the selector's constants; users only, multi-pick
        // with avatars.
        Intent intent = new Intent(activity, EventsInviteUserActivity.class);
        intent.putExtra("extra_title", activity.getString(R.string.select_target));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);
        ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
        intent.putExtra("extra_initial_has_selected_data", true);
        // Already-invited users stay selected and cannot be removed.
        intent.putExtra("extra_allow_rm_initial_selected_data", false);
        activity.startActivityForResult(intent, reqCode);
    }

    //团队群组
    public static void selectTeamGroup(Activity context, int reqCode, ArrayList<GlobalContact> mObjectList) {
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_share_to_team_group));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        // Bitwise OR combines the group and department bits, so both kinds are listed.
        intent.putExtra("extra_data_type", GlobalContact.DataType.GROUP | GlobalContact.DataType.DEPT);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_TXT);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
        intent.putExtra("extra_initial_has_selected_data", true);
        // The type string travels with the request and narrows which common-use objects the screen
        // asks for.
        intent.putExtra("extra_commonly_used_type",
                "jw_n_deptgroup");
        context.startActivityForResult(intent, reqCode);
    }

    /**
     * Single-pick counterpart of selectTeamGroup, with no initial selection and nothing cached.
     */
    public static void atTeamGroup(Activity context, int reqCode) {
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_at_team_group));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.GROUP | GlobalContact.DataType.DEPT);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_commonly_used_type",
                "jw_n_deptgroup");
        context.startActivityForResult(intent, reqCode);
    }

/**task***/
 public static void selectTask(Activity context, int reqCode, ArrayList<GlobalContact> mObjectList) {
        // Same setup as selectTeamGroup but restricted to tasks, with the task type string for
        // common-use objects.
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_share_to_task));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.TASK);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_TXT);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
        intent.putExtra("extra_initial_has_selected_data", true);
        intent.putExtra("extra_commonly_used_type",
                "jw_n_task");
        context.startActivityForResult(intent, reqCode);
    }

    /**
     * Single-pick task chooser; it caches no selection, so ObjCache keeps whatever a previous
     * launcher stored.
     */
    public static void atTask(Activity context, int reqCode) {
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_at_task));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.TASK);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_commonly_used_type",
                "jw_n_task");
        context.startActivityForResult(intent, reqCode);
    }

    /**
     * Multi-pick over projects; the cached copy of mObjectList is the initial selection.
     */
    public static void selectProject(Activity context, int reqCode, ArrayList<GlobalContact> mObjectList) {
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_share_to_project));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.PROJECT);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_TXT);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
        intent.putExtra("extra_initial_has_selected_data", true);
        intent.putExtra("extra_commonly_used_type",
                "jw_n_project");
        context.startActivityForResult(intent, reqCode);
    }

    /**
     * Single-pick project chooser with common-use projects shown first.
     */
    public static void atProject(Activity context, int reqCode) {
        Intent intent = new Intent(context, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", context.getString(R.string.app_sns_at_project));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.PROJECT);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
        intent.putExtra("extra_show_myself_item", false);
        intent.putExtra("extra_show_common_use_objs", true);
        intent.putExtra("extra_commonly_used_type",
                "jw_n_project");
        context.startActivityForResult(intent, reqCode);
    }


    /**
     * 选择人员
     * @param selectedList       已经选择的数据
     * @param execlude          需要排除的人员
     */
    public static void selectUsers(Activity activity, int reqCode, int selectorTitle, ArrayList<GlobalContact> selectedList, ArrayList<GlobalContact> execlude) {
        // Users only, multi-pick with avatars; initial selections may be removed.
        Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", activity.getString(selectorTitle));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_allow_rm_initial_selected_data", true);


        // A null or empty list sets neither the cache nor the flag, so the screen starts with
        // nothing selected.
        if(selectedList != null && selectedList.size() > 0)
        {
            ObjCache.sCachedSelectedContacts = new ArrayList<>(selectedList);
            intent.putExtra("extra_initial_has_selected_data", true);
        }

        // Only the ids are sent, so the screen can exclude entries without the full objects.
        if(execlude != null && execlude.size() > 0) {
            ArrayList<String >execludes = new ArrayList<>();
            for (GlobalContact user:execlude) {
                execludes.add(user.id);
            }
            intent.putExtra("extra_execlude_data", execludes);
        }

        activity.startActivityForResult(intent, reqCode);
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 选择人员(一群聊)
     * @param execlude          需要排除的人员
     */
    public static void selectUsersForMUC(Activity activity, int reqCode, int selectorTitle,  ArrayList<GlobalContact> execlude,
                                         int selectCount, boolean isExeclude) {
        // Searches users across all domains for a group chat.
        Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", activity.getString(selectorTitle));
        // Only the two group-chat launchers use DATA_SRC_ALL_DOMAIN; all others DATA_SRC_CUR_DOMAIN.
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        // Passing isExeclude as true hides the current user's own entry.
        intent.putExtra("extra_show_myself_item", !isExeclude);

        // selectCount goes under the max-select key, capping how many users may be picked.
        intent.putExtra("extra_max_select_count", selectCount);

        if(execlude != null && execlude.size() > 0) {
            ArrayList<String> execludes = new ArrayList<>();
            for (GlobalContact user:execlude) {
                execludes.add(user.id);
            }
            intent.putExtra("extra_execlude_data", execludes);
        }

        activity.startActivityForResult(intent, reqCode);
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void selectUsersForMUCWithIntent(Activity activity, int selectorTitle,  ArrayList<GlobalContact> execlude,
                                         int selectCount, int maxCount, boolean isExeclude, Intent intentNext) {
        // Same setup as selectUsersForMUC, plus a separate maxCount extra and a follow-up Intent.
        Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", activity.getString(selectorTitle));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", !isExeclude);

        intent.putExtra("extra_max_select_count", selectCount);
        intent.putExtra("extra_max_count", maxCount);
        if(execlude != null && execlude.size() > 0) {
            ArrayList<String> execludes = new ArrayList<>();
            for (GlobalContact user:execlude) {
                execludes.add(user.id);
            }
            intent.putExtra("extra_execlude_data", execludes);
        }
        // The follow-up Intent travels as a Parcelable extra for the selector to use once the
        // selection is done.
        intent.putExtra("extra_result_intent", intentNext);
        // Started without a request code, so no result comes back to the calling activity.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

}
