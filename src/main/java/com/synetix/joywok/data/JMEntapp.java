/*
 * Parsed lists of an enterprise's apps, which hasJwEmail searches for the mail app id.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * 企业的应用: jwapps 为协作应用, tpapps 为企业应用.
 */
public class JMEntapp extends JMData {
    private static final long serialVersionUID = 1L;

    public ArrayList<TeamworkApp> jwapps;
    public ArrayList<JMAppaccountItem> tpapps;

    /**
     * 企业开通了邮件应用(jw_app_joymail, 且未停用)时为 true.
     */
    public boolean hasJwEmail() {
        // A jwapps match counts only when disabled is 0, while tpapps entries match on id alone. A
        // null list is skipped, so two null lists give false.
        if ( jwapps != null ) {
            for (TeamworkApp app : jwapps) {
                if ( "jw_app_joymail".equals(app.id) && app.disabled == 0 ) {
                    return true;
                }
            }
        }
        if ( tpapps != null ) {
            for (JMAppaccountItem app : tpapps) {
                if ( "jw_app_joymail".equals(app.id) ) {
                    return true;
                }
            }
        }
        return false;
    }
}
