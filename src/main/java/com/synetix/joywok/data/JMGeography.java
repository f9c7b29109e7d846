/*
 * Plain serializable record of one place, with public fields and no logic; accuracy alone is a
 * float.
 */
package com.synetix.joywok.data;

/**
 * 一个地点: 经纬度(高度, 精度), 名称与地址, scale 为地图缩放级别(3~19).
 */
public class JMGeography extends JMData {
    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public String name;
    public String address;
    public int scale;
}
