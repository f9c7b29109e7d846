/*
 * Reads the "JMUsers" array into an ArrayList of GlobalContact, the same key and element type as
 * SnsParticipantWrap.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 用户列表包装
 */
public class UserListWrap extends BaseWrap {
    @SerializedName("JMUsers")
    public ArrayList<GlobalContact> jmUsers = null;
}
