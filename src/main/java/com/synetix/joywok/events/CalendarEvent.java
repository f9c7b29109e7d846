/*
 * Holds two calendar schedule event classes whose public fields are filled by their constructors.
 */
package com.synetix.joywok.events;

public class CalendarEvent {

	public static class ScheduTypeSelecteChanged {
		public int type = 0;
		public ScheduTypeSelecteChanged( int type ){
			this.type = type;
		}
	}
	
	public static class ScheduDataUpdated {
		public int type = 0;
		public long startTime = 0;
		public long endTime = 0;
		/**
		 * Leaves type at its default of 0; this constructor sets only the time range.
		 */
		public ScheduDataUpdated( long startTime, long endTime ){
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

}
