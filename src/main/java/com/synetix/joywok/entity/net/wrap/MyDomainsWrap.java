/*
 * Reads the JSON array JMDomains into a JMDomain array, not into a list.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMDomain;
import com.google.gson.annotations.SerializedName;

public class MyDomainsWrap extends BaseWrap {
    @SerializedName("JMDomains")
    public JMDomain[] myDomains = null;
}
