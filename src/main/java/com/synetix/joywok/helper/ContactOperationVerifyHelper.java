/*
 * Checks whether a contact allows an operation, using its operation string of '0' and '1' flags,
 * and can show a no-privilege dialog when the check fails. Only contacts of type "jw_n_user" are
 * checked; the two overloads differ in their result for everyone else.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.util.DialogUtil;

public class ContactOperationVerifyHelper {

    public static final int OPERAT_START_AV_CHAT             = 0;//发起音视频聊天
    public static final int OPERAT_INVITE_GROUP_CHAT         = 1;//受邀进入群聊
    public static final int OPERAT_START_CHAT                = 2;//发起聊天
    public static final int OPERAT_AV_CONFERENCE_INVITE      = 3;//受邀进入音视频会议
    public static final int OPERAT_PRIVATE_SNS               = 4;//通讯录私信
    public static final int OPERAT_SNS_MENTION               = 5;//动态@
    public static final int OPERAT_DIRECT_SNS                = 6;
    public static final int OPERAT_ADD_TO_EXT_DOMAIN         = 7;//加到外部域
    public static final int OPERAT_ADD_TO_GROUP              = 8;//加到群组
    public static final int OPERAT_TAST_SELECT_USER          = 9;//任务
    public static final int OPERAT_PROJECT_SELECT_USER       = 10;//项目
    public static final int OPERAT_FOLDER_SHARE              = 11;//文档
    public static final int OPERAT_SUBCRIP_APP_SHARE         = 12;//应用推广

    public static final int OPERAT_EVENTS_SHARE              = 13;

    public static final int OPERAT_CALENDAR_HELPER           = 14;//全员日程

    public static boolean checkContactPrivilege(Context context, GlobalContact contact, boolean showNoPrivDialog) {
        // Defaults to allowed: a null contact, any other type, or an empty flag string passes.
        // Example: "0010" passes, "0000" fails.
        boolean hasPrivilege = true;

        if (contact != null && "jw_n_user".equals(contact.type)) {
            if (!TextUtils.isEmpty(contact.operation) && contact.operation.length() > 0) {
                // 任意一项权限为1即视为有权限
                hasPrivilege = (contact.operation.indexOf('1') >= 0);
            }
        }

        // The dialog appears only on failure and only if the caller asked for it; the result is
        // returned either way.
        if (!hasPrivilege && showNoPrivDialog) {
            DialogUtil.showSimpleInfoDialog(context, R.string.contact_opera_no_privilege, 0, R.string.app_iknow, null, false);
        }

        return hasPrivilege;
    }

    public static boolean checkContactPrivilege(Context context, GlobalContact contact, int operationIndex, boolean showNoPrivDialog) {
        // Defaults to denied: a null contact, a negative index, another type, or a flag string
        // that is too short fails. Example with "0100": index 1 passes, index 0 fails, and index 4
        // fails because the length is not greater than 4.
        boolean hasPrivilege = false;

        if (contact != null && operationIndex >= 0 && "jw_n_user".equals(contact.type)) {
            if (!TextUtils.isEmpty(contact.operation) && contact.operation.length() > operationIndex) {
                hasPrivilege = ('1' == contact.operation.charAt(operationIndex));
            }
        }

        if (!hasPrivilege && showNoPrivDialog) {
            DialogUtil.showSimpleInfoDialog(context, R.string.contact_opera_no_privilege, 0, R.string.app_iknow, null, false);
        }

        return hasPrivilege;
    }

}
