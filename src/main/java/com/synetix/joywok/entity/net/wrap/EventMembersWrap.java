/*
 * Reads the JSON array JMUsers into a list of JMUser; the field starts as null.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventMembersWrap extends BaseWrap{
    @SerializedName("JMUsers")
    public List<JMUser> userList;
}
