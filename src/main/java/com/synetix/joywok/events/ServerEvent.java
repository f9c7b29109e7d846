/*
 * Server-side state events: a contact sync state, enterprise app data, a follow-change signal and
 * the email module switch.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.entity.net.wrap.JMEntappWrap;

public class ServerEvent {

    /**
     * 全局联系人列表同步中
     */
    public static class GlobalContactSync {
        public static final int STATE_START = 1;  //开始
        public static final int STATE_ERROR = 2;  //发生错误
        public static final int STATE_SUCCESS = 3; //成功
        public static final int STATE_FAILED = 4; //失败

        /**
         * Starts at 0, which matches none of the STATE_ constants, but the only constructor always
         * replaces it.
         */
        public int state = 0;

        public GlobalContactSync(int state) {
            this.state = state;
        }
    }

    /**
     * 企业应用数据
     */
    public static class EnterpriseApps {
        /**
         * Null until assigned, because no constructor sets it.
         */
        public JMEntappWrap jmEntappWrap = null;
    }

    /**
     * 收听/取消收听员工
     */
    public static class UserFollowChanged {

    }

    /**
     * 服务端Email模块是否打开
     */
    public static class JMEmailEnableChange {
        public boolean enable = false;

        public JMEmailEnableChange(boolean enable) {
            this.enable = enable;
        }
    }
}
