/*
 * Data holder pairing a JMRec value with a list of tasks.
 */
package com.synetix.joywok.data;

import java.util.List;

public class JMabc extends JMData{

	public JMRec rec;
	public List<JMTask> objects;


}
