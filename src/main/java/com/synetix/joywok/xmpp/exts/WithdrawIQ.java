/*
 * Models an IQ of type set whose `<withdraw>` child has from, to and message-type attributes, plus
 * one `<item>` per message id. Each item may carry a numeric code. createRequestWithdraw checks
 * its arguments and builds an outgoing instance, or returns null if they are invalid. Provider
 * reads the same XML back, and parseItem handles each item element. The item list is final and is
 * exposed through getItems; serialization walks it while holding the list's lock.
 */
package com.synetix.joywok.xmpp.exts;

import com.synetix.joywok.util.Lg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 类名：WithdrawIQ
 * 描述：撤回状态的IQ
 */
public class WithdrawIQ  extends IQ {
    
    public final static String ELEMENT = "withdraw";

    public static final String NAMESPACE = "jw:xmpp:withdraw";

    private Jid withdrawFrom = null;

    private Jid withdrawTo = null;

    /**
     * Defaults to chat; it is written as the enum's name, and the provider reads it back with
     * valueOf, so the attribute must match a constant name exactly.
     */
    private Message.Type msgType = Message.Type.chat;

    /**
     * Final and shared: getItems hands out this same list, and getIQChildElementBuilder
     * synchronizes on it while iterating.
     */
    private final List<Item> items = new ArrayList<>();


    public static class Item {
        private String id = null;

        /**
         * 0 means no code, and toXML omits it: Item("m1") gives <item id="m1"/>, while code 2
         * gives <item id="m1" code="2"/>.
         */
        private int code = 0;

        public Item(String id) {
            this.id = id;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getId() {
            return id;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item");
            if(id != null) {
                buf.append(" id=\"").append(id).append('\"');
            }

            if(code != 0) {
                buf.append(" code=\"").append(code).append('\"');
            }
            buf.append("/>");
            return buf.toString();
        }
    }

    /**
     * Used by the provider to create an empty instance before filling its fields from the parsed
     * XML.
     */
    protected WithdrawIQ() {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
    }

    /**
     * ids must not be null, since the loop iterates it directly; each id becomes an Item with code
     * 0.
     */
    public WithdrawIQ(Jid from, Jid to, List<String> ids) {
        this();
        this.withdrawFrom = from;
        this.withdrawTo = to;
        for(String id : ids) {
            this.items.add(new Item(id));
        }
        setType(Type.set);
    }

    /**
     * Returns null rather than throwing when any argument is null or ids is empty, so callers must
     * check the result.
     */
    public static WithdrawIQ createRequestWithdraw(Jid from, Jid to, List<String> ids, Message.Type type) {
        WithdrawIQ iq = null;
        if(from != null && to != null && ids != null && ids.size() != 0) {
            iq = new WithdrawIQ(from, to, ids);
            iq.msgType = type;
        } else {
            Lg.e("WithdrawIQ/createRequestWithdraw/Arguments error !");
        }
        return iq;
    }

    public void addItem(Item item) {
        this.items.add(item);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Attributes must be written before rightAngleBracket closes the start tag; the items are
        // then appended as child content.
        xml.attribute("from", withdrawFrom);
        xml.attribute("to", withdrawTo);
        xml.attribute("type", msgType);
        xml.rightAngleBracket();

        synchronized (items) {
            for(int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                xml.append(item.toXML());
            }
        }

        return xml;
    }


    public static class Provider extends IQProvider<WithdrawIQ> {

        @Override
        public WithdrawIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            boolean done = false;
            WithdrawIQ iq = new WithdrawIQ();

            // The parser is positioned on the withdraw start tag; a missing type attribute makes
            // valueOf(null) throw NullPointerException.
            iq.withdrawFrom = JidCreate.from(parser.getAttributeValue("", "from"));
            iq.withdrawTo = JidCreate.from(parser.getAttributeValue("", "to"));
            iq.msgType = Message.Type.valueOf(parser.getAttributeValue("", "type"));

            // Runs until the closing withdraw tag; item start tags go to parseItem, which consumes
            // the item through its end tag, and any other elements are passed over.
            while (!done) {
                int eventType = parser.next();
                String name = parser.getName();

                if(eventType == XmlPullParser.START_TAG) {
                    if(name.equals("item")) {
                        iq.addItem(parseItem(parser));
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    if(name.equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return iq;
        }

        private static Item parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
            boolean done = false;
            // A missing id attribute yields a null id, which Item.toXML then omits.
            Item item = new Item(parser.getAttributeValue("", "id"));

            String codeStr = parser.getAttributeValue("", "code");
            // A missing or non-integer code, including null passed to parseInt, is logged, and the
            // item's code stays 0.
            try {
                int code = Integer.parseInt(codeStr);
                item.setCode(code);
            } catch (Exception e) {
                Lg.e("WithdrawIQ/response code is not a integer value/" + codeStr);
                e.printStackTrace();
            }

            // Skips any content up to </item>, so the outer loop resumes after this item.
            while (!done) {
                if(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    done = true;
                }
            }
            return item;
        }
    }

    public Jid getWithdrawFrom() {
        return withdrawFrom;
    }

    public void setWithdrawFrom(Jid withdrawFrom) {
        this.withdrawFrom = withdrawFrom;
    }

    public Jid getWithdrawTo() {
        return withdrawTo;
    }

    public void setWithdrawTo(Jid withdrawTo) {
        this.withdrawTo = withdrawTo;
    }

    public Message.Type getMsgType() {
        return msgType;
    }

    public void setMsgType(Message.Type msgType) {
        this.msgType = msgType;
    }

    public List<Item> getItems() {
        return items;
    }
}
