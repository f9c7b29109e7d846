/*
 * Holds a single integer field, apps, which defaults to zero.
 */
package com.synetix.joywok.data;

public class TimestampConfig {
    public int apps = 0;
}
