/*
 * Adds a single code string, read from the JSON key code.
 */
package com.synetix.joywok.entity.net.wrap;

public class AuthCodeWrap extends BaseWrap {
    public String code;
}
