/*
 * Lets a component bind to XMPPService and use its XmppBinder without handling the
 * ServiceConnection itself. bind starts the binding, the binder arrives later in
 * onServiceConnected, and the listener hears when it comes and goes; unbind releases it. Until the
 * binder is present every forwarding method logs an error and returns false, null or nothing, so
 * callers should wait for onConnected. Messages sent with the receipt flag are first registered
 * with StatusReceiptManager.
 */
package com.synetix.joywok.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.exts.StatusReceiptManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class XmppBindHelper {
    private Context mContext = null;
    private XmppBinder mXmppBinder = null;
    private ServiceConnectListener mConnListener = null;
    private boolean mBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds because XMPPService runs in this process and its onBind returns an
            // XmppBinder.
            mXmppBinder = (XmppBinder) service;
            if (mConnListener != null) {
                mConnListener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The system calls this only when the service's process is lost, not on unbind, which
            // is why unbind clears the binder itself.
            mXmppBinder = null;
            if (mConnListener != null) {
                mConnListener.onDisconnected();
            }
        }
    };

    public XmppBindHelper(Context context, ServiceConnectListener connectListener)
    {
        mContext = context;
        mConnListener = connectListener;
    }

    public void setConnectListener(ServiceConnectListener listener)
    {
        mConnListener = listener;
    }

    public void bind()
    {
        Intent intent = new Intent(mContext, XMPPService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound as soon as the request is made, before onServiceConnected, so unbind can
        // release it even if the binder never arrived.
        mBound = true;
    }

    public void unbind()
    {
        // Guarded so a second call does not pass an unregistered connection to unbindService,
        // which throws.
        if (mBound) {
            mBound = false;
            mXmppBinder = null;
            mContext.unbindService(mServiceConnection);
        }
    }

    public boolean disconnectXMPP(boolean stopService)
    {
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return false;
        }

        mXmppBinder.disconnectXMPP(stopService);

        return true;
    }

    public Roster getRoster()
    {
        Lg.d("XmppBindHelper/getRoster/...");
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return null;
        }

        return mXmppBinder.getRoster();
    }

    public MultiUserChat getMultiUserChat(String jid)
    {
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return null;
        }

        return mXmppBinder.getMultiUserChat(jid);
    }

    public boolean sendMessage(Message message, boolean isNeedReceived) throws SmackException.NotConnectedException, InterruptedException
    {
        return sendStanza(message, isNeedReceived);
    }

    public boolean sendPresence(Presence presence) throws SmackException.NotConnectedException, InterruptedException
    {
        return sendStanza(presence,false);
    }

    public boolean sendIQ(IQ iq) throws SmackException.NotConnectedException, InterruptedException
    {
        return sendStanza(iq,false);
    }

    public boolean sendStanza(Stanza stanza, boolean isNeedReceived) throws SmackException.NotConnectedException, InterruptedException
    {
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return false;
        }
        // Only a Message with the flag gets a receipt request, and only once: a message already
        // registered is not added again on resend.
        if(isNeedReceived&&stanza instanceof Message)
        {
            Message message = (Message) stanza;

            if(StatusReceiptManager.checkRequest(message)==null)
            {
                StatusReceiptManager.addRequest(message);
            }
        }

        return mXmppBinder.sendStanza(stanza);
    }

    public void sendChatDeliveryReceived(YoChatMessage message)
    {
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return;
        }
        // The type string tells the binder whether the receipt answers a one-to-one or a group
        // message.
        mXmppBinder.sendDeliveryReceived(message,"chat");
    }

    public void sendGroupChatDeliveryReceived(YoChatMessage message)
    {
        if (mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return;
        }
        mXmppBinder.sendDeliveryReceived(message,"groupchat");
    }

    public interface ServiceConnectListener {
        void onConnected();
        void onDisconnected();
    }
}
