/*
 * Adds a tappable header row to the contact list inherited from GlobalContactSelectorActivity and,
 * on tap, sends the name, uid string, app id and oid taken from the launching Intent to
 * JoychatReq.checkGroup. When the reply is non-null it builds a group-chat contact from the
 * returned objchat, opens MUCActivity with it and closes this screen; a null reply only shows an
 * error toast.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMobjchatWrap;
import com.synetix.joywok.net.JoychatReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.yochat.MUCActivity;

//jssdk 由公众号 创建对象讨论组
public class JssdkObjChat extends GlobalContactSelectorActivity{
    /**
     * Intent extra keys the caller must fill; getStringExtra gives null for any key that is
     * absent, and that null is passed on to the request.
     */
    public final static String EXT_NAME = "ExtName";
    public final static String EXT_UIDS = "ExtUids";
    public final static String EXT_APP_ID = "ExtAppId";
    public final static String EXT_OID = "ExtOid";
    private String name, uids, appid, oid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets up mListViewContact; the header is inflated
        // without a parent.
        final View headerView = View.inflate(this, R.layout.headview_jssdk_create_objchat, null);
        mListViewContact.addHeaderView(headerView);
        // Extras are read once here, and the click handler reads these fields each time the header
        // is tapped.
        name = getIntent().getStringExtra(EXT_NAME);
        uids = getIntent().getStringExtra(EXT_UIDS);
        appid = getIntent().getStringExtra(EXT_APP_ID);
        oid = getIntent().getStringExtra(EXT_OID);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoychatReq.checkGroup(JssdkObjChat.this, name, uids, appid, oid, new BaseReqCallback<JMobjchatWrap>(){
                    @Override
                    public void onSuccess(BaseWrap w) {
                        super.onSuccess(w);
                        if (w != null) {
                            JMobjchatWrap jwCommentWrap = (JMobjchatWrap) w;
                            YoChatContact yoChatContact = new YoChatContact();
                            yoChatContact.name = name;
                            // The JID uses the oid from the reply, not the oid extra: a returned
                            // oid "abc" gives "abc@conference." followed by JWChatTool.DOMAIN.
                            yoChatContact.bareJID = jwCommentWrap.objchat.oid + "@conference." + JWChatTool.DOMAIN;
                            Intent itt = new Intent(getApplicationContext(), MUCActivity.class);
                            itt.putExtra("ChatContact", yoChatContact);
                            startActivity(itt);
                            // Closing here means leaving the chat does not return to this picker.
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public Class getWrapClass() {
                        // Names JMobjchatWrap, the type onSuccess casts its reply to.
                        return JMobjchatWrap.class;
                    }
                });
            }
        });
    }
}
