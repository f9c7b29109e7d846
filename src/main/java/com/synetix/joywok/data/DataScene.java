/*
 * Mutable state holder with page and total counters, a reload flag, a single Department and lists
 * of departments and users.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

public class DataScene extends JMData {

    public boolean backReloadData = false;
	
	public int mCurrentPage = 0;
	public int mTotalNum = 0;
	
	public Department mDepartment = null;
	public ArrayList<Department> mDepartmentList = new ArrayList<Department>();
	public ArrayList<JMUser> mUserList = new ArrayList<JMUser>();
	
}
