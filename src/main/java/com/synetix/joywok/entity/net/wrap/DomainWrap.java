/*
 * Carries one JMDomain from the JSON key JMDomain; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMDomain;
import com.google.gson.annotations.SerializedName;

public class DomainWrap extends BaseWrap {
    @SerializedName("JMDomain")
    public JMDomain jmDomain = null;
}
