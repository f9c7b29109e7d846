/*
 * Base for every response wrapper here, holding the error fields that decide success and supply
 * the message a caller shows.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMStatus;
import com.google.gson.annotations.SerializedName;

public class BaseWrap {
    public int  errcode = 0;
    public String  errmemo = null;
    @SerializedName("JMStatus")
    public JMStatus  jmStatus = null;

    /**
     * Returns true only when errcode is 0 and jmStatus is null or has code 0; for example, errcode
     * 0 with jmStatus.code 3 gives false.
     */
    public boolean isSuccess() {
        boolean ret = false;
        if (errcode == 0) {
            if (jmStatus != null && jmStatus.code != 0) {
                return false;
            }
            ret = true;
        }
        return ret;
    }
    /**
     * Uses jmStatus.errmemo whenever jmStatus is present, even if that memo is null.
     */
    public String getErrorMsg() {
        return (jmStatus != null) ? jmStatus.errmemo : errmemo;
    }
}
