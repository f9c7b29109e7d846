/*
 * Reads the JSON key JMUser into a JMUserDetail, a richer type than the JMUser that other wrappers
 * use.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMUserDetail;
import com.google.gson.annotations.SerializedName;

/**
 * 扫描二维码后获取的用户信息.
 */
public class QRCodeUserInfoWrap extends BaseWrap {
    @SerializedName("JMUser")
    public JMUserDetail jmUser = null;
}
