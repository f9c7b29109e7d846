/*
 * Holds one JMTodo from the "JMTodo" key; the field stays null when the response omits it.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTodo;
import com.google.gson.annotations.SerializedName;

/**
 * TaskTodoWrap
 */

public class TaskTodoWrap extends BaseWrap {

    @SerializedName("JMTodo")
    public JMTodo jmTodo = null;
}
