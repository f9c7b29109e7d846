/*
 * Plain serializable record of an image's address and its width and height.
 */
package com.synetix.joywok.data;

public class JMImageMeta extends JMData {
    private static final long serialVersionUID = 1L;

    public String url;
    public int width;
    public int height;
}
