/*
 * Two multi-device login events: Refresh carries nothing, and Client wraps one JMUserclient passed
 * to its constructor.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.data.JMUserclient;

/**
 * 用户信息-多端登录事件
 */
public class JMUserStatusEvent {
    /**
     * 刷新多端登录信息
     */
    public static class Refresh {

    }

    /**
     * 多端登录JMUserclient信息
     */
    public static class Client {
        public JMUserclient jmUserclient;

        public Client(JMUserclient jmUserclient) {
            this.jmUserclient = jmUserclient;
        }
    }
}
