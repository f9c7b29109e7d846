/*
 * Marker event with no fields; its constructor only calls Object's constructor.
 */
package com.synetix.joywok.events;

public class CloseJoyMailActivityEvent {

    public CloseJoyMailActivityEvent() {
        super();
    }
}
