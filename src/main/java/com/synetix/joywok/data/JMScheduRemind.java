/*
 * Serializable reminder setting: a type defaulting to "dialog", plus an offset time and a unit
 * code.
 */
package com.synetix.joywok.data;

import java.io.Serializable;

public class JMScheduRemind implements Serializable{
	public String type = "dialog";
	public int time = 0;
	public int unit = 1; //（1：分、2：时、3：日）
	public String desc = null;

	public JMScheduRemind(){};
	public JMScheduRemind(int time, int unit) {
		this.time = time;
		this.unit = unit;
	}
}
