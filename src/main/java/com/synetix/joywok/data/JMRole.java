/*
 * Data holder for a role: id, name, string lists and member contacts; two roles are equal when
 * their ids match ignoring case.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;

public class JMRole extends JMData {
	public String id;
	public String name;
	public ArrayList<String> data;
	public ArrayList<String> operation;
	public ArrayList<GlobalContact> members;

	/**
	 * Contacts chosen for upload; JMTask.toUploadParams reads it, and for confirm nodes fills it
	 * from members when null.
	 */
	public ArrayList<GlobalContact> selectMembers;

	public boolean equals(Object obj) {
	    return (JMRole.class.isAssignableFrom(obj.getClass())) && id != null && id.equalsIgnoreCase(((JMRole) obj).id);
    }
}
