/*
 * Data holder pairing an integer flag with a link string.
 */
package com.synetix.joywok.data;

public class JMProxy extends JMData{

	public int flag;
	public String link;	
}
