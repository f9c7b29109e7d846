/*
 * Adds no fields; a response read into it carries only the BaseWrap status.
 */
package com.synetix.joywok.entity.net.wrap;

public class ForgetPwWrap extends BaseWrap {
}
