/*
 * Holds the parsed "JMRanking" payload, a ranking list plus the caller's own entry, on top of
 * BaseWrap's shared fields.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMRanking;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * RankingWrap
 */

public class RankingWrap extends BaseWrap {

    public class MRanking {
        public List<JMRanking> ranking;
        public JMRanking self;
    }

    @SerializedName("JMRanking")
    public MRanking mRanking = null;

}
