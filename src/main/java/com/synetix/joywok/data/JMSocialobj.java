/*
 * Data holder for a shared social object with name, logo, address, type, and start and end times.
 */
package com.synetix.joywok.data;

public class JMSocialobj extends JMData {
    public String id;
    public String name;
    public String logo;
    public String share_type;
    public JMAddress address;
    public String app_type;
    public long start_at;
    public long end_at;
}
