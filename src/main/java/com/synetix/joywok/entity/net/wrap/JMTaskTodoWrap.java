/*
 * Carries one JMTodo from the JSON key JMTodo; the field stays null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTodo;
import com.google.gson.annotations.SerializedName;

public class JMTaskTodoWrap extends BaseWrap {
    @SerializedName("JMTodo")
    public JMTodo jmTodo = null;
}
