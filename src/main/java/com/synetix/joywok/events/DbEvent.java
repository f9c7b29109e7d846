package com.synetix.joywok.events;

/**
 * 数据库事件
 */

public class DbEvent {

}
