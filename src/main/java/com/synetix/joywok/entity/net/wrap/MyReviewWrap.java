/*
 * Carries one JMReview from the JSON key JMReview; the field starts as null.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMReview;
import com.google.gson.annotations.SerializedName;

public class MyReviewWrap extends BaseWrap {
    @SerializedName("JMReview")
    public JMReview review;
}
