package com.synetix.joywok.data;

/**
 * 群聊房间的描述(存为房间描述里的 json): 建立者, 来源, 以及关联的对象(source_app, oid).
 */
public class JMObjChatRoom extends JMData {
    private static final long serialVersionUID = 1L;

    public String creator_id;
    public String source;
    public String source_app;
    public String oid;
}
