/*
 * App message record with name, description, url and creator id; getCreated_at converts created_at
 * through getTimeMilliSeconds and stores it.
 */
package com.synetix.joywok.data;

public class JMAppMessage extends JMData {

	private static final long serialVersionUID = 1L;
	
	public String name;
	public String description;
	public String url;
	private long created_at;
	public String creator_id;
	public long getCreated_at() {
		return created_at=getTimeMilliSeconds(created_at);
	}
	
	@Override
	public boolean validateMember() {
		return super.validateMember();
	}

}
