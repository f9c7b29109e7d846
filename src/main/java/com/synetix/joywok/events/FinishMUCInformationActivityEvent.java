/*
 * Event carrying one public JID string, mCurrentJID, which callers set after construction.
 */
package com.synetix.joywok.events;

public class FinishMUCInformationActivityEvent {

    public String mCurrentJID;
}
