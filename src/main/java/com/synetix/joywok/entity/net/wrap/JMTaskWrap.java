/*
 * Reads a JMTask from JMTask and a list of JMNodes from JMNodes in one response.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMNodes;
import com.synetix.joywok.data.JMTask;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JMTaskWrap extends BaseWrap {
    @SerializedName("JMTask")
    public JMTask jmTask = null;

    /**
     * Unlike jmTask, this list has no initializer, so it holds null until Gson finds the key.
     */
    @SerializedName("JMNodes")
    public ArrayList<JMNodes> jmNodes;
}
