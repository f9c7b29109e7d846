/*
 * Carries one JMAppaccount from the JSON key JMAppaccount; the field stays null when that key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMAppaccount;
import com.google.gson.annotations.SerializedName;

public class AppaccountWrap extends BaseWrap{
    @SerializedName("JMAppaccount")
    public JMAppaccount appaccount = null;
}
