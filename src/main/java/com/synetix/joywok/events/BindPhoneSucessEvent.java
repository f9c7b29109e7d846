package com.synetix.joywok.events;

/**
 * Event of bind phone successfully
 */
public class BindPhoneSucessEvent {
    /**
     * the phone number binded
     */
    public String phoneNumber;
}
