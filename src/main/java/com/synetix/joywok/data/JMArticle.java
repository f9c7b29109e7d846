package com.synetix.joywok.data;

/**
 * 公众号的一篇文章
 */
public class JMArticle extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String summary;
    public JMAttachment attachment;
    private long updated_at;

    /**
     * Stores the converted value back into updated_at before returning it.
     */
    public long getUpdated_at() {
        return updated_at = getTimeMilliSeconds(updated_at);
    }
}
