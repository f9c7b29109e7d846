/*
 * Extended user profile whose validateMember checks the contact, career and school entries in
 * order. At the first entry that fails in an array, it sets that whole array to null, then runs
 * the JMUser validation and returns its result.
 */
package com.synetix.joywok.data;

public class JMUserDetail extends JMUser {
	private static final long serialVersionUID = 1L;
	public String firstname;
	public String lastname;
	public String gender;
	public String birth;
	public String blood_type;
	public String nation;
	public String interest;
	public String address;
	public String postcode;
	public int score;
	public String start_date;
	public String end_date;
	public String vcard_cover;
	public String mobile_cover;
	public String logintime;
	public String rank;
	public JMSchool[] school;
	public String school_type;
	public JMCareer[] career;
	public String avatar_s;
	public String avatar_l;
	public String app_type;	//用于临时传递信息给只涵盖user接收参数的类，只有接收了该参数才能传给下个页面
	public JMDomain[] networks_relation;		//独立域核心用户关系
	public int networks_overlap;	//用户是否都属于同一个独立域
	public String grade;
	
	@Override
	public boolean validateMember() {
		int i;

		if( contact != null ) {
			for( i = 0; i < contact.length; ++i ) {
				JMContact c = contact[i];
				if( !c.validateMember() )
					break;
			}

			// i ends below the length only when the loop broke on a failed entry. Example: three
			// contacts with the second failing leave i at 1, so the inherited contact array
			// becomes null.
			if( i < contact.length )
				contact = null;
		}

		if( career != null ) {
			for( i = 0; i < career.length; ++i ) {
				JMCareer c = career[i];
				if( !c.validateMember() )
					break;
			}

			if( i < career.length )
				career = null;
		}

		if( school != null ) {
			for( i = 0; i < school.length; ++i ) {
				JMSchool c = school[i];
				if( !c.validateMember() )
					break;
			}

			if( i < school.length )
				school = null;
		}

		return super.validateMember();
	}
	
	
}
