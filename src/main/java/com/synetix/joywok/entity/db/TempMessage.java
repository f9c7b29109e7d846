/*
 * Holds the per-message details of a chat message, grouped by kind: notice, event, location, link,
 * audio, file, video, app, public article, image and text link. It has no ORMLite annotations and
 * is never a table row. YoChatMessage keeps one of these alongside its stored columns.
 */
package com.synetix.joywok.entity.db;

import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.enums.MediaCallType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 新消息实体
 */
public class TempMessage implements Serializable {

    /**
     * Defaults mean no call type and a chat type of -1. The code reading them must treat those
     * values as unset.
     */
    public MediaCallType mediaCallType = MediaCallType.none;
    public int chatType = -1;

    public String chatName = null;
    public String chatAvatar = null;

    //通知
    public String noticeID = null;

    //活动
    public String eventsID = null;
    public String eventsLogo = null;
    public String eventsName = null;
    public String eventsAddress = null;
    public long events_start_at = 0;
    public long events_end_at = 0;
    public JMEvent jmEvent = null;

    //位置
    public String chatLocationName = null;
    public double chatLocationLatitude = 0;
    public double chatLocationLongitude = 0;

    //链接
    public String chatLinkUrl = null;
    public String chatLinkSubject = null;
    public String chatLinkDesc = null;

    //音频
    public String chatAudioID = null;
    public int chatAudioLength = 0;

    //文件
    public String chatFileName = null;
    public String chatFileLink = null;
    public String chatFileExt = null;
    public boolean chatFileDoc = false;

    //视频
    public String chatVideoFileUrl = null;

    //应用
    public String chatAppLink = null;

    public String chatPubName = null;
    public String chatPubImageLink = null;
    public String chatPubSummary = null;
    public int chatPubCount = 0;
    public long chatPubUpdatedDate = 0;

    //图片
    public int chatImageWidth;
    public int chatImageHeight;

    // textlink
    public String chatLinkLogo = null;

    /**
     * Generic extra values. Java serialization of this object succeeds only if every value put
     * here is itself Serializable.
     */
    public HashMap<String, Object> mValuesMap = new HashMap<>();

}
