/*
 * Wraps one JMEvent in a public field for a check-in event; the constructor stores the reference
 * it is given.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.data.JMEvent;

public class CheckInEvent {

        public static class EventsCheckIn{
            public JMEvent jmEvent;

            public EventsCheckIn(JMEvent jmEvent) {
                this.jmEvent = jmEvent;
            }
        }

}
