/*
 * Subscription account record whose private timestamps are read through getters that normalize
 * them with getTimeMilliSeconds, and whose getPriority derives a sort rank from sub_type and
 * isfollow.
 */
package com.synetix.joywok.data;

public class JMSubscription extends JMData {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String type;
	public String pinyin;
	public String description;
	public String logo;
	public String domain_id;
	public int sub_type;
	public int scope_type;
	public int num;
	public int status;
	public int isfollow;
	public JMUser[] admins;
	public JMUser[] subscribe_scope;
	public JMProxy proxy;
	public JMProxy jmis;
	public JMUser creator;
	public int subscribe_type;
	public String creator_id;
	private long created_at;
	private long updated_at;
	public int priority=-1;
	public String last_str;
	public String subscribe_id;
	public JMSubmenu menu;
	public JMArticle[] articles;
	
	public long getCreated_at(){
		// Stores the converted value back into the field before returning it, so later reads see
		// the converted number.
		return created_at = getTimeMilliSeconds(created_at);
	}
	
	public long getUpdated_at(){
		return updated_at = getTimeMilliSeconds(updated_at);
	}
	
	public void setUpdated_at(long updated_at){
		this.updated_at = getTimeMilliSeconds(updated_at);
	}
	
	/**
	 * Example: sub_type 1 with isfollow 0 gives 0; sub_type 1 with isfollow 1 gives 1; any other
	 * sub_type gives 2. The result overwrites the field's initial -1.
	 */
	public int getPriority(){
		if(sub_type == 1){//news 1  service 2
			if(isfollow == 0){
				priority =  0;
			}else{
				priority = 1;
			}
		}else{
			priority = 2;
		}
		return priority;
	}
	
}
