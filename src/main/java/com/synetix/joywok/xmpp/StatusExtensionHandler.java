/*
 * Routes a status extension to JwJsonHandler: a JSON payload goes to handleStatusJson, otherwise
 * plain text goes to handleStatusWithText, both with the extension's code. An extension with
 * neither, or whose JSON object is null, is reported as handled by returning true.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;

import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class StatusExtensionHandler {
    private Context mContext = null;
    private JwJsonHandler mJsonHandler = null;

    public StatusExtensionHandler(Context context) {
        mContext = context;
        mJsonHandler = new JwJsonHandler(mContext);
    }

    public boolean canIncreaseUnReadCount() {
        return mJsonHandler.canIncreaseUnReadCount();
    }

    public boolean handlerExtension(Message message, StatusExtension extension, String fromFullJid,
            String toFullJid, boolean isOffline, boolean isCarbonSend) {
        boolean result = true;
        int code = extension.getCode();
        JsonExtension jsonExtension = extension.getJsonExtension();
        String text = extension.getText();
        // The JSON payload takes precedence; the text is used only when no JSON extension is
        // attached, even if both are present.
        if (jsonExtension != null) {
            JSONObject json = jsonExtension.getJsonObj();
            if (json != null) {
                result = mJsonHandler.handleStatusJson(message, code, json, isOffline, isCarbonSend);
            }
        } else if (text != null) {
            result = mJsonHandler.handleStatusWithText(message, code, text, isOffline, isCarbonSend);
        }
        return result;
    }
}
