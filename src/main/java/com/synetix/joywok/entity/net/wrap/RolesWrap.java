/*
 * Maps the response's "JMRoles" array to a list of JMRole, null when the key is missing.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMRole;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// 职务类
public class RolesWrap extends BaseWrap {

    @SerializedName("JMRoles")
    public ArrayList<JMRole> roles;
}
