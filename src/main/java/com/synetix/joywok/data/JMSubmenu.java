package com.synetix.joywok.data;

/**
 * 公众号的菜单: its entries, each a name and the page it opens.
 */
public class JMSubmenu extends JMData {
    private static final long serialVersionUID = 1L;

    public Item[] button;

    public static class Item implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String url;
    }
}
