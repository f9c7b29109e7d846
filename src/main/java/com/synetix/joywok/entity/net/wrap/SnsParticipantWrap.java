/*
 * Parses the "JMUsers" array into GlobalContact objects as the participant list, which stays null
 * when the key is missing.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 参与人
 */
public class SnsParticipantWrap extends BaseWrap{

    @SerializedName("JMUsers")
    public List<GlobalContact> participants = null;

}
