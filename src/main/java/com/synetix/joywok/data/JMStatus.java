/*
 * Response status and paging data: result code, counts, page position, token, checksums, cursor,
 * client version info and sync flags. toString prints only a subset, leaving out pageno, data_num,
 * the sync flags and later fields. validateMember adds nothing beyond the parent check.
 */
package com.synetix.joywok.data;

public class JMStatus extends JMData {
	private static final long serialVersionUID = 1L;
	public int code;
	public int total_num;
	public int pagesize;
	public int pageno;
	public int data_num;
	public String access_token;
	public String md5;

	public int updated_at = 0;
	public int addressbook_sync = 0;
	public int flag = 0;// 通讯录是否更新置为3
	public int data1 = 0; // 无时更新部门:为真时不更新部门
	public int data2 = 0;

	public int forceupdate;
	public String next_cursor;
	public String clientVersion;
	public String lastVersionLink;
	public String lastVersionDescription;

	public String domains_md5;
	public int systime;
	public int device_status; 

	public String bindmobile;
	public String errmemo;
	
	@Override
	public boolean validateMember() {

		return super.validateMember();
	}

	@Override
	public String toString() {
		return "JMStatus [code=" + code + ", total_num=" + total_num
				+ ", pagesize=" + pagesize + ", access_token=" + access_token
				+ ", md5=" + md5 + ", next_cursor=" + next_cursor
				+ ", clientVersion=" + clientVersion + ", lastVersionLink="
				+ lastVersionLink + ", lastVersionDescription="
				+ lastVersionDescription + "]";
	}
	
	
}
