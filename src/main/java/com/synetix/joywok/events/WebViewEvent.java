package com.synetix.joywok.events;

public class WebViewEvent {

    /**
     * Share data.
     */
    public static class ShareData {
        public String data;

        /**
         * Keeps the given string as is; null or empty data is not rejected.
         */
        public ShareData(String data) {
            this.data = data;
        }
    }

}
