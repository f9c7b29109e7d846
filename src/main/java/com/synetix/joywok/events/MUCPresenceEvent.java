/*
 * Records a room JID, a user JID and an XmppEventType for a presence change.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.enums.XmppEventType;

public class MUCPresenceEvent {

    public MUCPresenceEvent(String roomJid, String userJid, XmppEventType type ){
        this.roomJid = roomJid;
        this.type = type;
        this.userJid = userJid;
    }


    /**
     * The constructor overwrites these defaults, because field initializers run before its body.
     */
    public String roomJid = null;
    public String userJid = null;
    public XmppEventType type = XmppEventType.none;
}
