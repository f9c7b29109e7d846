/*
 * Parses the JSON payload of a message extension and hands it to a JwJsonHandler, dispatching
 * either by the extension's own type or by the payload's "type" field. After each handled message
 * the inner handler's message type is copied into mMessageType, which callers read through
 * getMessageType.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;

import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonExtensionHandler {
    private Context mContext = null;
    private JwJsonHandler mJwJsonHandler = null;
    /**
     * Holds -1 until a message has been handled; afterwards, the type from the most recent
     * handling.
     */
    private int mMessageType = -1;

    public JsonExtensionHandler(Context context, int messageType) {
        mContext = context;
        mJwJsonHandler = new JwJsonHandler(mContext);
        mMessageType = messageType;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public boolean canIncreaseUnReadCount() {
        return mJwJsonHandler.canIncreaseUnReadCount();
    }

    public boolean handlerExtension(Message message, JsonExtension extension, boolean isOffline,
            boolean isCarbonSend) {
        boolean result = true;
        String jsonString = extension.getJson();
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Unparsable JSON makes the method return false and leaves mMessageType unchanged.
        if (jsonObj == null) {
            result = false;
        } else {
            // Reset before dispatch so the type read back afterwards belongs to this message only.
            mJwJsonHandler.resetMessageType();
            JsonExtType jwtype = extension.getJwType();
            // An extension without its own type falls back to dispatch on the payload's "type"
            // string.
            if (jwtype != JsonExtType.undef) {
                result = mJwJsonHandler.handle(message, jwtype, jsonObj, isOffline, isCarbonSend);
                mMessageType = mJwJsonHandler.getMessageType();
            } else {
                String type = jsonObj.optString("type");
                if (type != null) {
                    result = mJwJsonHandler.handleJsonByType(message, type, jsonObj);
                    mMessageType = mJwJsonHandler.getMessageType();
                }
            }
        }
        return result;
    }
}
