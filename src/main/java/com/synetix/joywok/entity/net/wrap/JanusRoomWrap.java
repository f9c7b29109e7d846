/*
 * Reads a status string and a message object holding jw_id and a numeric room.
 */
package com.synetix.joywok.entity.net.wrap;

public class JanusRoomWrap extends BaseWrap {

    public class Message {
        public String jw_id = null;
        /**
         * room stays 0 when the JSON message has no room key.
         */
        public long room = 0;
    }
    public String status = null;
    public Message message = null;
}
