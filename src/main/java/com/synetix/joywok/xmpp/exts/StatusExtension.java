/*
 * Builds and parses an `<x>` extension element that wraps exactly one `<status code="...">` child.
 * The child's body is either XML-escaped plain text or a nested JSON extension element. The
 * constructors choose which body is set, and toXML writes the JSON body when there is one,
 * otherwise the text. The nested Provider reads the same shape back in a fixed order: outer tag,
 * status tag with its code, an optional json child or text, then both closing tags. getDuration
 * digs a "time" number out of the JSON body.
 */
package com.synetix.joywok.xmpp.exts;

import android.text.TextUtils;

import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 类名：StatusExtension
 * 描述：状态元素
 *
 * eg :
 *
 *     <x xmlns="http://joywok.synetix.com/status">
 *         <status code="1">
 *             <json>
 *                 {"type":"tyt",tyt:{"time":"1200"}}
 *             </json>
 *         </status>
 *     </x>
 *
 */
public class StatusExtension implements ExtensionElement {

    /**
     * Element name and namespace together identify this extension on a stanza; getElementName,
     * getNamespace, from() and the provider's tag checks all rely on them.
     */
    public static final String ELEMENT = "x";

    public static final String NAMESPACE = "http://joywok.synetix.com/status";

    public static final String SUB_ELEMENT = "status";

    /**
     * Filled from the required code attribute when parsed; Integer.parseInt either sets it or
     * throws, so the provider's -1 default never survives.
     */
    private int mCode;//状态码

    private String mText;//过程消息

    /**
     * When non-null this takes precedence over mText in toXML, so a text set alongside it is not
     * serialized.
     */
    private JsonExtension jsonExtension = null;//自定义数据

    public StatusExtension(int code, JsonExtension jsonExt) {
        mCode = code;
        jsonExtension = jsonExt;
    }

    /**
     * Leaves jsonExtension null, so toXML writes the escaped text as the status body.
     */
    public StatusExtension(int code, String text) {
        mCode = code;
        mText = text;
    }

    /**
     * The object is turned into a string and wrapped with the status JSON type; a null object
     * leaves both bodies null, giving an empty status element.
     */
    public StatusExtension(int code, JSONObject json) {
        mCode = code;
        if (json != null) {
            this.jsonExtension = new JsonExtension(JsonExtType.status, json.toString());
        }
    }

    /**
     *
     * 方法名：getCode
     * 功能: 获取状态码
     *
     * @return
     */
    public int getCode() {
        return mCode;
    }

    /**
     *
     * 方法名：getText
     * 功能: 获取过程消息
     *
     * @return
     */
    public String getText() {
        return mText;
    }

    /**
     *
     * 方法名：setText
     * 功能: 设置过程消息
     *
     * @param text
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     *
     * 方法名：getJsonExtension
     * 功能: 获取自定义数据
     *
     * @return
     */
    public JsonExtension getJsonExtension() {
        return jsonExtension;
    }

    /**
     *
     * 方法名：getDuration
     * 功能: 获取失效时间
     *
     * @return
     */
    public int getDuration() {
        // Stays 0 when there is no JSON extension, the JSON is empty or malformed, or no time
        // value is found.
        int duration = 0;
        if (jsonExtension != null) {
            String json = jsonExtension.getJson();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A top-level "time" is checked first, with -1 meaning absent, so a real value
                    // of -1 is treated as missing; optInt also accepts numeric strings such as
                    // "1200".
                    int time = jsonObject.optInt("time", -1);
                    if (time != -1) {
                        duration = time;
                    } else {
                        // Fallback: "type" names a key whose nested object holds its own "time";
                        // for {"type":"tyt","tyt":{"time":"1200"}} the top-level lookup misses,
                        // type is "tyt", and 1200 is returned.
                        String type = jsonObject.optString("type");
                        if(!TextUtils.isEmpty(type)) {
                            JSONObject typeObject = jsonObject.optJSONObject(type);
                            if (typeObject != null) {
                                int typeTime = typeObject.optInt("time", -1);
                                if(typeTime != -1) {
                                    duration = typeTime;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the method returns 0.
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // Only the outer element carries the namespace; the code attribute is an int, so it is
        // written without escaping.
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(NAMESPACE).append("\">");

        buf.append("<").append(SUB_ELEMENT).append(" code=\"").append(mCode).append("\">");

        // Text goes through StringUtils.escapeForXml so that characters such as < or & do not
        // break the stanza; the JSON extension writes its own markup.
        if (jsonExtension == null) {
            if (mText != null) {
                buf.append(StringUtils.escapeForXml(mText));
            }
        } else {
            buf.append(jsonExtension.toXML());
        }

        buf.append("</").append(SUB_ELEMENT).append(">");

        buf.append("</").append(getElementName()).append(">");

        return buf.toString();
    }

    /**
     * Smack's getExtension returns null when the stanza has no element with this name and
     * namespace.
     */
    public static StatusExtension from(Stanza packet) {
        return (StatusExtension) packet.getExtension(ELEMENT, NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<StatusExtension> {

        /**
         * Single shared instance used to parse the nested json child.
         */
        public static final JsonExtension.Provider JSON_PROVIDER = new JsonExtension.Provider();

        @Override
        public StatusExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            JsonExtension jsonExtension = null;
            int code = -1;
            String test = null;

            // The parser must already be positioned on the `<x>` start tag when parse is called.
            if(parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase(StatusExtension.ELEMENT)) {
                throw new SmackException("The first level tag must be " + StatusExtension.ELEMENT);
            }

            // Only one next() is taken between tags, so the tags must follow each other directly
            // with no whitespace text in between.
            parser.next();
            if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase(StatusExtension.SUB_ELEMENT)) {
                throw new SmackException("The second level tag must be " + StatusExtension.SUB_ELEMENT);
            }

            // A missing or non-numeric code attribute makes parseInt throw NumberFormatException.
            String codeStr = parser.getAttributeValue(null, "code");
            code = Integer.parseInt(codeStr);

            parser.next();
            // The nested provider consumes the json element, and next() then moves on to what must
            // be the closing status tag.
            if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("json")) {
                jsonExtension = JSON_PROVIDER.parse(parser, parser.getDepth());
                parser.next();
            } else if(parser.getEventType() == XmlPullParser.TEXT) {
                test = parser.getText();
                parser.next();
            }

            if(parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(StatusExtension.SUB_ELEMENT)) {
                throw new SmackException("Malformed Status element:" + parser.getName());
            }

            parser.next();
            if(parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(StatusExtension.ELEMENT)) {
                throw new SmackException("Malformed Status element:" + parser.getName());
            }

            // This constructor does not accept text, so a parsed text body is applied afterwards
            // through setText.
            StatusExtension statusExtension = new StatusExtension(code, jsonExtension);

            if(test != null) statusExtension.setText(test);

            return statusExtension;
        }
    }
}
