/*
 * Holds one JMNodes value read from the JSON key JMNode, which is singular while the type name is
 * plural.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMNodes;
import com.google.gson.annotations.SerializedName;

public class CheckNodeWrap extends BaseWrap {
    @SerializedName("JMNode")
    public JMNodes jmNodes ;
}
