/*
 * Marker event with no fields; the constructor only calls super().
 */
package com.synetix.joywok.events;

public class CloseMailListActivityEvent {

    public CloseMailListActivityEvent() {
        super();
    }
}
