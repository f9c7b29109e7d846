/*
 * Network data from the server, with a nested enterprise network, parent and relation, sorted into
 * two kinds by getType_enum.
 */
package com.synetix.joywok.data;

/**
 * 一个网络(企业或外部网络). type 为 "jw_domain_enterprise" 时是企业网络.
 * role 与 add_member 是服务器给的字符串("2" 管理员; add_member "0"/"1"/"2").
 */
public class JMDomain extends JMData {
    private static final long serialVersionUID = 1L;

    public static final int JMDomainTypeEnterprise = 0;
    public static final int JMDomainTypeExternal = 1;

    public String id;
    public String name;
    public String type;
    public String logo;
    public String domain;
    public String descr;
    public String privacy;
    public String add_member;
    public String role;
    public String uid;
    /** 外部网络所属的企业网络 */
    public JMDomain entdomain;
    public JMDomain parent;
    public JMRelation relation;

    /**
     * 0 = 企业网络, 1 = 其它(外部)网络.
     */
    public int getType_enum() {
        // Exact, case-sensitive match with the constant on the left, so a null or differently
        // cased type counts as external (1). JMContainInfo's check, by contrast, ignores case.
        if ( "jw_domain_enterprise".equals(type) ) {
            return JMDomainTypeEnterprise;
        }
        return JMDomainTypeExternal;
    }
}
