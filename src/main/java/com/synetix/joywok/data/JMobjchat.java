/*
 * Data holder for an object-linked chat: name, app fields, oid and a list of user ids.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

public class JMobjchat extends JMData{
	
	public String name;
	public String appname;
	public String oid;
	public String source_app;
 	public ArrayList<String> users;

}
