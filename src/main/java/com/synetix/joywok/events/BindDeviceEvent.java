package com.synetix.joywok.events;

/**
 * Event of bind or cancel phone
 */
public class BindDeviceEvent {

    /**
     * if the phone is binded or not
     */
    public boolean isBind;

}
