package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

/**
 * 群组或部门. type 0 为群组; created_at 为秒.
 * add_member: 0 不可加人, 1 成员可加人, 2 任何人可加人. join_flag 0 为未加入.
 */
public class JMGroup extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String logo;
    public String tagline;
    /** "public" 或其它(私有) */
    public String privacy;
    public int type;
    public int members_num;
    public int add_member;
    public int join_flag;
    public int notice_flag;
    public long created_at;
    public JMUser creator;
    public JMUser[] members;
    public GlobalContact[] admin;

    /**
     * Groups are equal when their ids match, ignoring case.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof JMGroup) && id != null && id.equalsIgnoreCase(((JMGroup) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.toLowerCase().hashCode();
    }
}
