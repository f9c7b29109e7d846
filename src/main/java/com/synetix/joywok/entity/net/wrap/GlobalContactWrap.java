/*
 * Reads the JSON object under JMObjs into one GlobalCantactObjs, a name kept as it is spelled.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.GlobalCantactObjs;
import com.google.gson.annotations.SerializedName;

public class GlobalContactWrap extends BaseWrap {
    @SerializedName("JMObjs")
    public GlobalCantactObjs globalCantactObjs = null;
}
