/*
 * Plain serializable record pairing an id string with a url string.
 */
package com.synetix.joywok.data;

public class JMUrl extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String url;
}
