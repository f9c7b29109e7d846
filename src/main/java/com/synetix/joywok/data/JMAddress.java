package com.synetix.joywok.data;

public class JMAddress extends JMData {
	public String type;
	public double latitude;
	public double longitude;
	public double altitude;
	public String name;
	public String address;
	
	@Override
	public boolean equals(Object o) {
		// Subclasses of JMAddress match too. A null type or name never compares equal, even to the
		// same object.
		if (JMAddress.class.isAssignableFrom(o.getClass())) {
			JMAddress d=(JMAddress) o;
			return type!=null && type.equals(((JMAddress) o).type) && latitude==d.latitude && longitude==d.longitude && altitude==d.altitude && name!=null && name.equals(d.name);
		}
		return false;
	}
	
	
	
}
