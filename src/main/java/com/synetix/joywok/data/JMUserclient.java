/*
 * Data holder for a client type and whether that client is logged in.
 */
package com.synetix.joywok.data;

public class JMUserclient extends JMData{
	public String type;
	public int isClientLogin;  //(0:没登录 1：已登录)


}
