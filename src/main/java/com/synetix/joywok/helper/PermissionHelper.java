/*
 * Declares the class with no fields or methods.
 */
package com.synetix.joywok.helper;

public class PermissionHelper {

}
