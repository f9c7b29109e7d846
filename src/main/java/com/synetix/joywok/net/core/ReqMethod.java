/*
 * HTTP verbs a request can use; builder passes the name to Ion's load.
 */
package com.synetix.joywok.net.core;

public enum ReqMethod {
    GET,
    POST,
    PUT,
    DELETE
}
