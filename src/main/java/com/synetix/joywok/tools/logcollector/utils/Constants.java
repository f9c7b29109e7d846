/*
 * Holds an app id and the DEBUG flag that LogCollector.setDebugMode sets.
 */
package com.synetix.joywok.tools.logcollector.utils;

public class Constants {

	public static final String APP_ID = "YOUR_APP_ID";

	public static boolean DEBUG = false;
}
