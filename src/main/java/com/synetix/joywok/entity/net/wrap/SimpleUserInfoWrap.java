/*
 * Parses the "JMSimpleUser" object directly into the GlobalContact type from the db entity
 * package; null if absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

/**
 * 通过ID获取简单用户信息
 */
public class SimpleUserInfoWrap extends BaseWrap {
    @SerializedName("JMSimpleUser")
    public GlobalContact userinfo = null;
}
