package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.TodoCategory;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TodoCategorysWrap
 */

public class TodoCategorysWrap extends BaseWrap {

    /**
     * The key "JMTodosCategorys" has both parts plural; its exact spelling must be kept.
     */
    @SerializedName("JMTodosCategorys")
    public List<TodoCategory> categoryList = null;
}
