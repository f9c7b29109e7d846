/*
 * Answers permission checks from the cached current user's role operations.
 */
package com.synetix.joywok.helper;

import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;

public class OperationHelper {
    
    /**
     * 
     *  是否有创建外部圈子的权限
     */
    public static boolean isCreateExtDomain() {
        boolean can = false;
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        // False when the user, roles or operation list is missing.
        if (user!=null && user.roles !=null && user.roles.operation!=null) {
            can = user.roles.operation.contains("jw_op_create_extnetwork");
        }
        return can;
    }

}
