/*
 * Checked exception thrown while building a request, carrying a message.
 */
package com.synetix.joywok.net.core;

public class ReqException extends Exception {
    public ReqException(String msg) {
        super(msg);
    }
}
