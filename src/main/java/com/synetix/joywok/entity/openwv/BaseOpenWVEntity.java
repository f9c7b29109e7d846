/*
 * Serializable base type, so every subclass such as ChoseFile is Serializable too.
 */
package com.synetix.joywok.entity.openwv;

import java.io.Serializable;

/**
 * OpenWV中的基类实体
 */
public class BaseOpenWVEntity implements Serializable {
    public BaseOpenWVEntity(){}
}
