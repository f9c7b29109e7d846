package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.Todo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TodoListWrap
 */

public class TodoListWrap extends BaseWrap {

    @SerializedName("JMTodoLists")
    public List<Todo> todos = null;
}
