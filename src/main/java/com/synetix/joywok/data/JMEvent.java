/*
 * Event data parsed from the server, with attendee lists, reminders and flags, plus clone and
 * deepClone for editing a copy. Remind behaves as a value: its equals and hashCode both use
 * early_days and time, so list lookups and hashed collections compare reminders by content.
 */
package com.synetix.joywok.data;

import android.util.Log;

import com.synetix.joywok.entity.db.GlobalContact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 活动. 时间(start_at, end_at, apply_end_at)为秒. status 4 为已取消.
 */
public class JMEvent extends JMData implements Cloneable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String type;
    public String category;
    public String logo;
    public String agenda;
    public String description;
    /** 标签, 服务器的 json 文本 */
    public String tags;
    public String share_type;
    public ArrayList<GlobalContact> share_scope;
    public JMAddress address;
    public JMUser creator;
    public ArrayList<JMUser> admins;
    public ArrayList<JMAttachment> attachments;
    public ArrayList<Remind> remind;

    /**
     * Held as int seconds, unlike JMComment's long created_at; no millisecond conversion happens
     * in this class.
     */
    public int start_at;
    public int end_at;
    public int apply_end_at;

    public int status;
    public int role;
    public int num_limit;
    public int surplus_num;
    public int invite_flag;
    public int join_flag;
    public int attend_flag;
    public int sign_flag;
    public int notice_flag;
    /** 签到范围, 米 */
    public int sign_range;
    public float rate;

    public int is_join;
    public int is_sign;
    public int join_num;
    public int pending_num;
    public int reject_num;
    public int sign_num;
    public ArrayList<JMUser> join_users;
    public ArrayList<JMUser> pending_users;
    public ArrayList<JMUser> reject_users;
    public ArrayList<JMUser> sign_users;

    /**
     * 活动提醒: 提前 early_days 天的 time(HH:mm) 时提醒, on_flag 为开关.
     * 两个提醒的 early_days 与 time 相同即相等(不论开关).
     */
    public static class Remind implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public int early_days;
        public String time;
        public int on_flag;

        @Override
        public boolean equals(Object o) {
            if ( this == o ) {
                return true;
            }
            if ( !(o instanceof Remind) ) {
                return false;
            }
            Remind r = (Remind) o;
            // on_flag is left out, so a reminder that is switched off equals the same reminder
            // switched on. The null-aware time check makes two null times equal.
            return early_days == r.early_days && (time == null ? r.time == null : time.equals(r.time));
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals to stay consistent with it; for example, early_days 1
            // with a null time hashes to 31.
            return 31 * early_days + (time == null ? 0 : time.hashCode());
        }

        @Override
        public Remind clone() {
            try {
                return (Remind) super.clone();
            } catch (CloneNotSupportedException e) {
                // Remind implements Cloneable, so super.clone cannot throw here; the catch exists
                // only for the checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A copy whose lists are new lists (reminders copied too), so that editing this event's
     * lists or reminder switches leaves the copy as it was. The users, files and contacts in
     * the lists are shared.
     */
    @Override
    public JMEvent clone() {
        JMEvent e;
        try {
            // Object.clone copies every field as it is, so the lists stay shared until they are
            // replaced below. Ints, strings, address, creator and other single objects remain
            // shared in the copy.
            e = (JMEvent) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        if ( remind != null ) {
            e.remind = new ArrayList<Remind>();
            for (Remind r : remind) {
                // Each reminder is cloned because its on_flag can be changed; null entries are
                // kept in place so list positions match.
                e.remind.add(r == null ? null : r.clone());
            }
        }
        if ( admins != null ) {
            // Each list is copied only when present, so a null list stays null in the copy.
            e.admins = new ArrayList<JMUser>(admins);
        }
        if ( attachments != null ) {
            e.attachments = new ArrayList<JMAttachment>(attachments);
        }
        if ( share_scope != null ) {
            e.share_scope = new ArrayList<GlobalContact>(share_scope);
        }
        if ( join_users != null ) {
            e.join_users = new ArrayList<JMUser>(join_users);
        }
        if ( pending_users != null ) {
            e.pending_users = new ArrayList<JMUser>(pending_users);
        }
        if ( reject_users != null ) {
            e.reject_users = new ArrayList<JMUser>(reject_users);
        }
        if ( sign_users != null ) {
            e.sign_users = new ArrayList<JMUser>(sign_users);
        }
        return e;
    }

    /**
     * A full copy made by serializing and reading back; nothing is shared with this event.
     * If serializing fails, falls back to clone().
     */
    public JMEvent deepClone() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Every object reachable from this event, including list elements and nested objects,
            // must be Serializable, otherwise writeObject throws and the catch below takes over.
            oos.writeObject(this);
            // Closing flushes the buffered stream; taking the bytes before this could miss the
            // tail of the data.
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            JMEvent e = (JMEvent) ois.readObject();
            ois.close();
            return e;
        } catch (Exception ex) {
            Log.w("JMEvent", "deepClone: " + ex);
            // The caller gets no sign of the fallback, and the result then still shares the users,
            // files and contacts inside the lists.
            return clone();
        }
    }
}
