/*
 * Describes an object referenced inside content text by id, name, url and the server's type
 * string, which getType_enum maps to one of the int constants.
 */
package com.synetix.joywok.data;

/**
 * 内容里提到的对象(人, 文件, 话题, 链接). type 为服务器的对象类型, getType_enum 给出其编号.
 */
public class JMContainInfo extends JMData {
    private static final long serialVersionUID = 1L;

    public static final int JMContainTypeNone = 0;
    public static final int JMContainTypeUser = 1;
    public static final int JMContainTypeFile = 7;
    public static final int JMContainTypeTopic = 8;
    public static final int JMContainTypeLink = 9;

    public String id;
    public String name;
    public String url;
    public String type;

    /**
     * 1 = 人 (jw_n_user), 7 = 文件 (jw_n_file), 8 = 话题 (jw_n_topic), 9 = 链接 (jw_n_link),
     * 其它为 0.
     */
    public int getType_enum() {
        // A null type returns 0 before any string comparison could throw.
        if ( type == null ) {
            return JMContainTypeNone;
        }
        // Comparisons ignore case, so "JW_N_FILE" also yields 7, while any unlisted string falls
        // through to 0.
        if ( type.equalsIgnoreCase("jw_n_user") ) {
            return JMContainTypeUser;
        } else if ( type.equalsIgnoreCase("jw_n_file") ) {
            return JMContainTypeFile;
        } else if ( type.equalsIgnoreCase("jw_n_topic") ) {
            return JMContainTypeTopic;
        } else if ( type.equalsIgnoreCase("jw_n_link") ) {
            return JMContainTypeLink;
        }
        return JMContainTypeNone;
    }
}
