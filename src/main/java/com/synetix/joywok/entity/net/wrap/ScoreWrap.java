/*
 * Wraps a single JMScore parsed from the response's "JMScore" key, alongside BaseWrap's shared
 * fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMScore;
import com.google.gson.annotations.SerializedName;

/**
 * ScoreWrap
 */

public class ScoreWrap extends BaseWrap {
  @SerializedName("JMScore")
  public JMScore score;
}
