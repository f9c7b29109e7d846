/*
 * Holds an account and a password as public strings, both null until assigned.
 */
package com.synetix.joywok.events;

/**
 * 登录事件
 */
public class LoginEvent {
    public String acount;
    public String password;
}
