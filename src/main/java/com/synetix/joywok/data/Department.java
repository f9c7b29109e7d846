package com.synetix.joywok.data;

/**
 * The same fields serve both team and member entries, as the notes on each field say.
 */
public class Department extends JMData {

	public String gid  = null;// ':'队伍或者成员id'
	public String name  = null;// ':'队伍名称或成员昵称'
	public String type_name  = null;// ':'队伍类型，普通，常设或临时'
	public String tagline  = null;// ':'队伍或成员说明，个性签名'
	public String description  = null;// ':'队伍或成员描述，个人描述'
	public String logo  = null;// ':'队徽或者头像'
	public String url  = null;// ':'队伍或者成员信息地址'
	public int level = 0;  // '3最大', ‘ 等级’
	public int type = 0;  // '队伍(0),部门(1), (2)其他
	public int lock_flag = 0;  // 当用户转成队伍和子队伍阻止用户操作
}
