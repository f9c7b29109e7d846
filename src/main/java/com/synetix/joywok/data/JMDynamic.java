/*
 * Card data for a feed entry: display texts, a list of edited lines, and an optional Info object
 * describing the referenced item.
 */
package com.synetix.joywok.data;

/**
 * 应用动态(活动, 商品, 群组, 任务...)在动态流里的卡片
 */
public class JMDynamic extends JMData {
    private static final long serialVersionUID = 1L;

    public String name;
    public String logo;
    public String desc;
    public String time_info;
    public String user_info;
    public String error_code;
    /** 编辑过的内容, 每项一行 */
    public String[] editinfo;
    public Info info;

    /**
     * 动态所指的对象: 活动(时间, 地点)或商品(缩略图, 积分).
     */
    public static class Info extends JMData {
        private static final long serialVersionUID = 1L;

        public String id;
        public String name;
        public String logo;
        public String thumb;
        public int workpoints;
        public String share_type;
        /**
         * start_at and end_at are kept as parsed; this class applies no seconds-to-milliseconds
         * conversion to them.
         */
        public long start_at;
        public long end_at;
        public JMAddress address;
    }
}
