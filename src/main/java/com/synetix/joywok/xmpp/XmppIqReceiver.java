/*
 * Smack stanza listener whose processStanza ignores every stanza, so registering it changes
 * nothing for received stanzas.
 */
package com.synetix.joywok.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class XmppIqReceiver implements StanzaListener {


    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
    }
}
