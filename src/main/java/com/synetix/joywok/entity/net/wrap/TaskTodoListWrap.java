/*
 * Parses the "JMTodos" array into a list of JMTodo; TaskTodoWrap is the single-item form; null if
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTodo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TaskTodoListWrap
 */

public class TaskTodoListWrap extends BaseWrap {

    @SerializedName("JMTodos")
    public List<JMTodo> jmTodos = null;
}
