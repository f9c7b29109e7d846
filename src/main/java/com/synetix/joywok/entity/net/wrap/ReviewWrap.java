/*
 * Gson target whose "JMReviews" array becomes the reviews list, which stays null if the key is
 * absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMReview;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * ReviewWrap
 */
public class ReviewWrap extends BaseWrap{
  @SerializedName("JMReviews")
  public ArrayList<JMReview> reviews;
}
