/*
 * Data holder for a review of an object, with rating, text, author and timestamps; getTimeAt
 * reports the later timestamp, converted by the inherited getTimeMilliSeconds.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

public class JMReview extends JMData {
    public String id;
    public ReviewObj obj;
    public float rate;
    public String content;
    public GlobalContact user;
    public long created_at;
    public long updated_at;

    public long getTimeAt() {
        // On a tie, or when updated_at is 0, created_at is used.
        if (updated_at > created_at) {
            return getTimeMilliSeconds(updated_at);
        } else {
            return getTimeMilliSeconds(created_at);
        }
    }

    public static class ReviewObj extends JMData {
        public String id;
        public String name;
        public String type;
    }
}
