/*
 * Supports a receipt exchange in its own namespace. A sender marks an outgoing message with an
 * empty request element. The receiver answers with a separate message carrying a receipt element
 * that holds the original stanza id, a status code and the chat type. checkRequest and
 * checkReceipt find those elements on incoming messages. addRequest ensures the outgoing message
 * has an id to be answered against, and receiptMessageFor builds the reply from a stored chat
 * message. Each element class has its own Provider so Smack can turn the XML back into objects.
 */
package com.synetix.joywok.xmpp.exts;

import android.text.TextUtils;

import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.xmpp.XmppMessageMaker;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusReceiptManager {
    public static final String NAMESPACE = "jw:xmpp:statusreceipt";
    public static final String ELEMENT_REQUEST = "request";
    public static final String ELEMENT_RECEIPT = "receipt";

    /**
     * Code value placed in a receipt to mark the message as read; it is a string because it
     * travels as an XML attribute.
     */
    public static final String CODE_HAS_READ = "10"; //消息已读

    /*
     *  check if the message want a receipt
     *
     * @param message Stanza
     * @return ReceiptRequest if have request or null
     */
    public static ReceiptRequest checkRequest(Message message) {
        // Smack returns null when no request element in this namespace is present.
        return (ReceiptRequest) message.getExtension(ELEMENT_REQUEST, NAMESPACE);
    }

    /*
     * check if the message is a receipt
     *
     * @param message Stanza
     * @return StatusReceipt if it is a receipt or null
     */
    public static StatusReceipt checkReceipt(Message message) {
        return (StatusReceipt) message.getExtension(ELEMENT_RECEIPT, NAMESPACE);
    }

    /*
     * add RECEIPT request to the message
     *
     * @param message Message
     * @return id of the message
     */
    public static String addRequest(Message message) {
        // The receipt refers back by stanza id, so one is generated only when missing, and an
        // existing id is kept.
        if (message.getStanzaId() == null) {
            String id = StanzaIdUtil.newStanzaId();
            message.setStanzaId(id);
        }

        ReceiptRequest req = new ReceiptRequest();
        message.addExtension(req);
        // The id is returned so the caller can match later receipts carrying it.
        return message.getStanzaId();
    }

    /**
     * 返回回执消息
     *
     * @param message YoChatMessage 接收到的聊天消息
     * @param code 返回码
     * @param type 消息类型
     * @return 回执消息，消息没有id时返回null
     */
    public static Message receiptMessageFor(YoChatMessage message, String code, String type) {
        // Without a stanza id the receipt has nothing to reference, so no message is built.
        String id = message.stanzaId;
        if (StringUtils.isNullOrEmpty(id))
            return null;
        StatusReceipt receipt = new StatusReceipt(id, code, type);
        // Only for group chat is the message's bareJID copied into the receipt, where it becomes
        // the jid attribute; otherwise jid stays null and is omitted.
        if ("groupchat".equals(type)) {
            receipt.jid = message.bareJID;
        }
        String fromJid = message.fromJID;
        // 补全缺少域名的jid
        if (!fromJid.contains("@" + JWChatTool.DOMAIN)) {
            fromJid += "@" + JWChatTool.DOMAIN;
        }
        // The receipt message goes back to the original sender, and the receipt element is
        // attached to it.
        Message receiptMessage = XmppMessageMaker.makeReceiptMessage(fromJid);
        receiptMessage.addExtension(receipt);

        return receiptMessage;
    }

    /**
     * Carries no attributes or content; its presence alone asks the recipient for a receipt.
     */
    public static class ReceiptRequest implements ExtensionElement {
        public String getNamespace() {
            return NAMESPACE;
        }

        public String getElementName() {
            return ELEMENT_REQUEST;
        }

        public CharSequence toXML() {
            // Serialized as an empty element with the namespace in single quotes.
            return String.format("<%1$s xmlns='%2$s'/>", ELEMENT_REQUEST, NAMESPACE);
        }

        public static ReceiptRequest from(Stanza packet) {
            return (ReceiptRequest)packet.getExtension(ELEMENT_REQUEST, NAMESPACE);
        }

        public static class Provider extends ExtensionElementProvider<StatusReceiptManager.ReceiptRequest> {
            public Provider() {
            }

            public ReceiptRequest parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
                // Attributes and content are ignored, because presence is all this element
                // conveys.
                return new ReceiptRequest();
            }
        }
    }

    public static class StatusReceipt implements ExtensionElement {
        /**
         * Must be non-empty; requireNotNullOrEmpty throws otherwise, which also makes parsing fail
         * when the id attribute is missing.
         */
        private final String id;
        private String code = null;
        /**
         * Not set by the constructor; the enclosing class and the provider assign it directly, and
         * it is set only for group chats or when present in parsed XML.
         */
        private String jid = null;
        private String type = null;

        public StatusReceipt(String id, String code, String type) {
            this.id = StringUtils.requireNotNullOrEmpty(id, "id must not be null");
            this.code = code;
            this.type = type;
        }

        public String getId() {
            return this.id;
        }

        public String getCode(){
             return this.code;
        }

        public String getType(){
            return this.type;
        }

        public String getJid() {
            return jid;
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String getElementName() {
            return ELEMENT_RECEIPT;
        }

        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("id", this.id)
               .attribute("code", this.code)
               .attribute("type", this.type);
            // The jid attribute is written only when non-empty, so one-to-one receipts leave it
            // out.
            if (!TextUtils.isEmpty(this.jid)) {
                xml.attribute("jid", this.jid);
            }
            xml.closeEmptyElement();
            return xml;
        }

        public static StatusReceipt from(Message message) {
            return (StatusReceipt)message.getExtension(ELEMENT_RECEIPT, NAMESPACE);
        }

        public static class Provider extends EmbeddedExtensionProvider<StatusReceipt> {
            public Provider() {
            }

            protected StatusReceipt createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
                // Code and type may come back null when their attributes are absent, while a
                // missing id makes the constructor throw.
                StatusReceipt status = new StatusReceipt(attributeMap.get("id"), attributeMap.get("code"),attributeMap.get("type"));
                status.jid = attributeMap.get("jid");
                return status;
            }
        }
    }
}
