/*
 * Data holder for one ranking entry: identity, rank, score and avatar.
 */
package com.synetix.joywok.data;

public class JMRanking extends JMData{
	public String id;
	public String name;
	public String rank;
	public int score;
	public JMAvatar avatar;
	public String mobile_cover;
}
