/*
 * Holds one list of category strings parsed from the server.
 */
package com.synetix.joywok.data;

import java.util.List;

public class JMDict extends JMData {
    private static final long serialVersionUID = 1L;

    public List<String> category;
}
