package com.synetix.joywok.data;

public class JMScore extends JMData {
	
	public int totalscore;
	public int share;		//分享
	public int paticipate;	//参与
	public int initiative; 	//主动
	public int efficience; 	//效率
	public int exchanged; 	//已兑换
	public String than; 	//高%的人(百分比)
	public int available; 	//可兑换
	public JMWeekScore[] weekscore;

	/**
	 * A non-static inner class, so every instance belongs to an enclosing JMScore.
	 */
	public class JMWeekScore extends JMData {
		public long date_time;
		public int total_sum; //周积分
	}
}
