/*
 * Wraps the GlobalContact chosen for an @ mention, stored by the constructor in a public field.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.db.GlobalContact;

/**
 * Event for @
 */
public class MUCAitEvent {
    /**
     * Contact to be @
     */
    public GlobalContact contact;

    public MUCAitEvent(GlobalContact contact) {
        this.contact = contact;
    }
}
