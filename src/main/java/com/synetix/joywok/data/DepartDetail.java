package com.synetix.joywok.data;

import java.util.List;

/**
 * 获取队伍详情
 */
public class DepartDetail {
	public String id = null;                // ‘队伍id’,
	public  String name = null;             // ‘队伍名字’,
	public  String logo = null;             // '队伍名字属性id'
	public  int members_num = 0;            // '队伍总人数'
	public  int level = 0;                  // ‘部门级别 3最大’
	public List<JMUser> leader = null;      // ‘队伍队长’
	public List<JMUser> deputy = null;      // ‘副队长’
	public List<JMUser> members = null;     // '队员信息'
	/**
	 * parent is the same type, so parents may nest; null when the response has none.
	 */
	public DepartDetail parent = null;      // ‘父队伍信息’
	public DetartType type = null;          // ‘部门类型’
	
	/**
	 * Department category, with key and name kept as the raw strings from the response.
	 */
	static public class DetartType{
		public  String key = null;      //  值为国内(domestic)私有（private）混合(hybird
		public  String name = null;   // 值为常营部门（usual），常设，临时， 普通
	}
	

}
