/*
 * Turns HTML into plain text using regular expressions and a fixed set of entity replacements.
 */
package com.synetix.joywok.helper;

public class StringHelper {

    /**
     * 去掉邮件内容里的 html 标签, 得到纯文本(用于列表预览). null 得到空串.
     */
    public static String filterLabel(String s) {
        if ( s == null ) {
            return "";
        }
        String text = s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
        text = text.replaceAll("(?i)<br\\s*/?>", "\n");
        text = text.replaceAll("<[^>]*>", "");
        // &amp; is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return text.trim();
    }
}
