/*
 * Holds ExchangeRecieveEmail, an empty class whose instance alone is the signal.
 */
package com.synetix.joywok.events;

public class EmailEvent {

    public static class ExchangeRecieveEmail{

    }
}
