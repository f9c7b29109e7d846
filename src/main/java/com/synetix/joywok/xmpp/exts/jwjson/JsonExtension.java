/*
 * Wraps a JSON string in an XMPP extension element, `<json xmlns="urn:xmpp:json:0" jwtype="...">`,
 * so it can travel inside Smack stanzas. When sending, toXML writes the `jwtype` attribute from
 * the enum name and XML-escapes the JSON text as the element body. When receiving, the nested
 * Provider reads the attribute and body back into a new instance. The read helpers each parse the
 * stored string again on every call, and all of them fall back to a default instead of throwing
 * when it is empty or not valid JSON.
 */
package com.synetix.joywok.xmpp.exts.jwjson;

import android.os.Build;
import android.text.TextUtils;

import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.enums.MediaCallType;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JsonExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:json:0";
    public static final String ELEMENT = "json";

    /**
     * Raw JSON text exactly as given or received; may be null or empty, and nothing checks that it
     * is valid JSON.
     */
    private String mJsonString;

    /**
     * Sent as the `jwtype` attribute by its enum name; the Provider falls back to undef when the
     * attribute is absent or unknown.
     */
    private JsonExtType mJWType = JsonExtType.undef;

    public JsonExtension(JsonExtType jwtype ,  String json) {
        this.mJsonString = json;
        this.mJWType = jwtype;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public JsonExtType getJwType() {
        return mJWType;
    }

    /**
     * Parses the stored text and reads its top-level "code"; optInt yields 0 when the key is
     * missing, so an empty, unparsable or code-less payload all return 0.
     */
    public int getCode() {
        int code = 0;
        if (!TextUtils.isEmpty(mJsonString)) {
            try {
                JSONObject obj = new JSONObject(mJsonString);
                code = obj.optInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return code;
    }

    public String getJson() {
        return mJsonString;
    }

    /**
     * Returns a freshly parsed object each call, or null when the text is empty or not a valid
     * JSON object; edits to the result do not change mJsonString.
     */
    public JSONObject getJsonObj() {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(mJsonString)) {
            try {
                jsonObject = new JSONObject(mJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }


    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE)
                .append("\" jwtype=\"").append(mJWType.name()).append("\">");


        // A null payload is serialized as an empty element body, so toXML never appends the text
        // "null".
        String needEscape = mJsonString;
        if (mJsonString == null) {
            needEscape = "";
        }

        //过滤屏蔽InvildXMLCode
        String manufacturer = Build.MODEL;

        // Two specific device models get plain escapeXml; all others get escapeXml10, which also
        // drops characters that XML 1.0 does not allow.
        if ("HM NOTE 1LTE".equals(manufacturer) || "MI MAX".equals(manufacturer)) {
            needEscape = StringEscapeUtils.escapeXml(needEscape);
        } else {
            needEscape = StringEscapeUtils.escapeXml10(needEscape);
        }

        sb.append(needEscape);

        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }


    /**
     * Returns none when the text is empty, unparsable or has no non-empty "type"; otherwise the
     * "type" string must match a MediaCallType constant name exactly.
     */
    public MediaCallType getMediaCallType() {
        MediaCallType mediaType = MediaCallType.none;
        if (!TextUtils.isEmpty(mJsonString)) {
            try {
                JSONObject obj = new JSONObject(mJsonString);
                String type = obj.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    mediaType = MediaCallType.valueOf(type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mediaType;
    }

    @Override
    public String toString() {
        return toXML();
    }

    /**
     * Registered with Smack for this element and namespace; it is entered with the parser
     * positioned on the opening `<json>` tag.
     */
    public static class Provider extends ExtensionElementProvider<JsonExtension> {

        @Override
        public JsonExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            JsonExtType type = JsonExtType.undef;
            // The attribute must be read before parser.next() moves off the start tag, after which
            // it is no longer available.
            String typeString = parser.getAttributeValue(null , "jwtype");


            StringBuilder text = new StringBuilder();
            while (true) {
                int eventType = parser.next();
                // Concatenates the text of every event until the closing tag at the starting
                // depth, so text split across several events, for example around entity
                // references, is joined back together.
                if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else {
                    String s = parser.getText();
                    // Any event without text, such as a nested start tag, aborts parsing, so the
                    // body is expected to be plain text only.
                    if (s == null) {
                        throw new IllegalStateException("Parser should never return 'null' on getText() here");
                    }
                    text.append(s);
                }
            }

            String mJsonString = text.toString();

            // An unknown `jwtype` name throws inside valueOf; the catch keeps type as undef and
            // the element is still returned.
            if (!TextUtils.isEmpty(typeString)) {
                try {
                    type = JsonExtType.valueOf(typeString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            JsonExtension jsonext = new JsonExtension(type, mJsonString);

            return jsonext;

        }
    }


}
