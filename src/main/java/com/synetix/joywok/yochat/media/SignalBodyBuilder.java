/*
 * Builds the localized text bodies of call signalling messages from string resources. Group calls
 * format the acting user's name together with a voice or video conference label, while one-to-one
 * calls use fixed strings, some with the call duration.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.yochat.JWChatTool;

/**
 * 生成signal Body数据
 */
public class SignalBodyBuilder {

    /**
     * name fills the invite template; a one-to-one call whose type is neither audiochat nor
     * videochat returns null. In the group branch every type except audiochat is labelled video.
     */
    public static String buildInvite(Context mContext, MediaCallType callType, String name, boolean isMuc) {
        String inviteBody = null;
        if (isMuc) {//群组
            String muctype = mContext.getString(callType == MediaCallType.audiochat ?
                    R.string.muc_conference_voice : R.string.muc_conference_video);
            inviteBody = mContext.getString(R.string.muc_invite_conference, name, muctype);
        } else {
            if (callType == MediaCallType.audiochat) {
                inviteBody = mContext.getString(R.string.audio_body_invite, name);
            } else if (callType == MediaCallType.videochat) {
                inviteBody = mContext.getString(R.string.video_body_invite, name);
            }
        }
        return inviteBody;
    }

    public static String buildTimeout(Context context) {
        return context.getString(R.string.video_call_timeout);
    }

    /**
     * user is read only for group calls, so it may be null in the one-to-one case.
     */
    public static String buildCancel(Context context, boolean isMultiChat, MediaCallType callType, GlobalContact user) {
        String body = null;
        if (isMultiChat) {
            String muctype = context.getString(callType == MediaCallType.audiochat ?
                    R.string.muc_conference_voice : R.string.muc_conference_video);
            body = context.getString(R.string.muc_canceled_conference, user.name, muctype);
        } else {
            body = context.getString(R.string.video_cancelled);
        }
        return body;
    }

    /**
     * Same pattern as buildCancel: the group text uses the refusing user's name and conference
     * label, the one-to-one text is fixed.
     */
    public static String buildReject(Context context, MediaCallType callType, GlobalContact user, boolean isMultiChat) {
        String body = null;
        if (isMultiChat) {
            String muctype = context.getString(callType == MediaCallType.audiochat ?
                    R.string.muc_conference_voice : R.string.muc_conference_video);
            body = context.getString(R.string.muc_refuse_conference, user.name, muctype);
        } else {
            body = context.getString(R.string.video_rejected);
        }
        return body;
    }

    /**
     * duration is formatted by JWChatTool.getTimeString; a group leave with duration 0 or less
     * uses the variant without time, while the one-to-one text always includes the duration
     * string.
     */
    public static String buildFinish(Context context, GlobalContact user, boolean isMultiChat, MediaCallType callType, int duration) {
        String body = null;
        String durationStr = JWChatTool.getTimeString(duration);
        if (isMultiChat) {
            String muctype = context.getString(callType == MediaCallType.audiochat ?
                    R.string.muc_conference_voice : R.string.muc_conference_video);
            if (duration > 0) {
                body = context.getString(R.string.muc_leave_conference, user.name, muctype, durationStr);
            } else {
                body = context.getString(R.string.muc_leave_conference_no_time, user.name, muctype);
            }
        } else {
            body = context.getString(R.string.chat_media_over, durationStr);
        }
        return body;
    }

    /**
     * Here only videochat selects the video label and every other type is voice, the reverse
     * default of the other builders.
     */
    public static String buildJoinedConference(Context context, GlobalContact user, MediaCallType callType) {
        String muctype = context.getString(callType == MediaCallType.videochat ?
                R.string.muc_conference_video : R.string.muc_conference_voice);
        return context.getString(R.string.muc_joined_conference, user.name, muctype);
    }
}
