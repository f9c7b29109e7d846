/*
 * Plain Serializable holder for an int count and two string lists.
 */
package com.synetix.joywok.entity.openwv;

import java.util.ArrayList;

/**
 * 获取 file
 */
public class ChoseFile extends BaseOpenWVEntity{
    public int count;
    public ArrayList<String> sizeType;
    public ArrayList<String> sourceType;
}
