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
		// Subclasses of JMAddress match too. A null type never compares equal, even to the same
		// object; a text address has no name, so its text is compared as well.
		if (JMAddress.class.isAssignableFrom(o.getClass())) {
			JMAddress d=(JMAddress) o;
			return type!=null && type.equals(((JMAddress) o).type) && latitude==d.latitude && longitude==d.longitude && altitude==d.altitude && (name==null ? d.name==null : name.equals(d.name)) && (address==null ? d.address==null : address.equals(d.address));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int h = type != null ? type.hashCode() : 0;
		h = 31 * h + hashDouble(latitude);
		h = 31 * h + hashDouble(longitude);
		h = 31 * h + hashDouble(altitude);
		h = 31 * h + (name != null ? name.hashCode() : 0);
		h = 31 * h + (address != null ? address.hashCode() : 0);
		return h;
	}
	
	private static int hashDouble(double v) {
		long bits = Double.doubleToLongBits(v + 0.0);
		return (int) (bits ^ (bits >>> 32));
	}
	
	
	
}
