package com.synetix.joywok.helper;

/**
 * 以服务器时间校正的时钟: 登录时用服务器返回的 systime 同步, 之后按本机时钟走.
 */
public class TimeHelper {

    /** 服务器时间减本机时间, 毫秒 */
    private static volatile long sOffset = 0;

    /**
     * @param serverMillis 服务器当前时间, 毫秒
     */
    public static void timeSynchronization(long serverMillis) {
        if ( serverMillis > 0 ) {
            sOffset = serverMillis - System.currentTimeMillis();
        }
    }

    /**
     * 当前的服务器时间, 毫秒
     */
    public static long getSystime() {
        return System.currentTimeMillis() + sOffset;
    }
}
