/*
 * Reports whether the user is already busy with a call, checking single chat, voice group chat,
 * group video ringing and then group video, in that order, and logging which one matched before
 * returning true at the first.
 */
package com.synetix.joywok.yochat.media;

import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

public class MediaChatState {

    public static boolean inChating() {
        if (SingleChatActivity.inChating()) {
            Lg.i("MediaChatState/User is busy (1)!!!");
            return true;
        }

        if (VoiceGroupChatActivity.inChating()) {
            Lg.i("MediaChatState/User is busy (2)!!!");
            return true;
        }

        if (MUCVideoRingingActivity.inChating()) {
            Lg.i("MediaChatState/User is busy (3)!!!");
            return true;
        }

        if (MUCVideoActivity.inChating()) {
            Lg.i("MediaChatState/User is busy (4)!!!");
            return true;
        }

        return false;
    }
}
