/*
 * Parses the "JMTasks" object into one JMTasks value, null when the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTasks;
import com.google.gson.annotations.SerializedName;

/**
 * TaskListWrap
 */
public class TaskListWrap extends BaseWrap{
  @SerializedName("JMTasks")
  public JMTasks mTasks;
}
