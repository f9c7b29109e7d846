/*
 * Collects three JMUser lists from one response, each bound to its own snake_case key; any list
 * whose key is absent stays null.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 分享的用户和对象 ShareScopeWrap
 */
public class ShareScopeWrap extends BaseWrap{

    @SerializedName("share_users")
    public List<JMUser> share_users = null;

    @SerializedName("share_objs")
    public List<JMUser> share_objs = null;

    @SerializedName("share_objs_users")
    public List<JMUser> share_objs_users = null;

}
