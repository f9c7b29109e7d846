/*
 * Reads the JSON array JMUsers into a JMUser list; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowUsersWrap extends BaseWrap {
    @SerializedName("JMUsers")
    public List<JMUser> jmUsers = null;
}
