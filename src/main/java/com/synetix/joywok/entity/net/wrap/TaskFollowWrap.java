package com.synetix.joywok.entity.net.wrap;

/**
 * task跟进
 */

public class TaskFollowWrap extends BaseWrap {

}
