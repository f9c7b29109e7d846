/*
 * Mail account settings: credentials, POP3 and SMTP hosts, SSL mode, port and sport numbers,
 * status, signature and sending options.
 */
package com.synetix.joywok.data;

public class JMmailset extends JMData {
	public String id;
	public String user;
	public String password;
	public String pop3;
	public String smtp;
	public int ssl_mode;
	public int port;
	public int sport;
	public int status;
	public String description;
	public int type;
	public int save_backup;
	// 用户写邮件的时候的附加字符。
	public String signature;
	public String domain;
	public int issetting;
	public String nickname;
	public String endpoint;
}
