/*
 * Unwraps chat messages delivered as pubsub events on the mucsub messages node.
 * getInnerEventMessage walks the outer message's event, its items and their payloads; each simple
 * payload whose element is "message" is turned back into XML and given to parsePayload, which
 * parses it into a Smack Message. Null is returned when there is no event, the node differs, or no
 * payload qualifies.
 */
package com.synetix.joywok.xmpp;

import java.io.StringReader;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PubsubEventHandler {
    public static final String MUC_PUBSUB_MESSAGE_NODE = "urn:xmpp:mucsub:nodes:messages";

    /**
     * 从mucsub的pubsub事件中取出内层的消息
     */
    public static Message getInnerEventMessage(Message message){
        Message result = null;
        EventElement event = EventElement.from(message);

        if (event != null){
            NodeExtension nodeExt = event.getEvent();
            // Only events on this node are treated as item events, hence the cast to
            // ItemsExtension.
            if (PubsubEventHandler.MUC_PUBSUB_MESSAGE_NODE.equals(nodeExt.getNode())){
                ItemsExtension itemsExt = (ItemsExtension) nodeExt;
                List<? extends ExtensionElement> items = itemsExt.getItems();
                if (items != null){
                    int size = items.size();
                    if (size > 0){
                        // The loop does not stop at a match, so when several items carry messages
                        // the last one is returned.
                        for (ExtensionElement item : items){
                            if (item instanceof PayloadItem){
                                PayloadItem payloadItem = (PayloadItem) item;
                                ExtensionElement extEle = payloadItem.getPayload();
                                if (extEle != null && extEle instanceof SimplePayload){
                                    SimplePayload simPl = (SimplePayload) extEle;
                                    if ("message".equals(simPl.getElementName())){
                                        result = PubsubEventHandler.parsePayload(simPl.toXML());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Message parsePayload(CharSequence xmlCS){
        Message result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmppParse = factory.newPullParser();
            // Namespace processing is turned on so the parser reports each element's namespace,
            // which Smack's message parsing reads.
            xmppParse.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xmppParse.setInput(new StringReader(xmlCS.toString()));
            // Moves the parser from the document start onto the message start tag, where
            // parseMessage expects to begin.
            xmppParse.next();
            result = PacketParserUtils.parseMessage(xmppParse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
