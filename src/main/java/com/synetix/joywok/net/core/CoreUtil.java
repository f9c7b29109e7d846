package com.synetix.joywok.net.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * URL and parameter helpers of RequestManager / ReqInfo.
 */
public class CoreUtil {

    private static final String TOKEN_KEY = "access_token";

    /** Union of the two maps; params win over extra. Never returns null. */
    public static Map<String, String> mergeParameters(Map<String, String> params, Map<String, String> extra) {
        Map<String, String> merged = new HashMap<>();
        if ( extra != null ) {
            merged.putAll(extra);
        }
        if ( params != null ) {
            merged.putAll(params);
        }
        return merged;
    }

    /**
     * Appends the parameters as a query to url ("?" or "&" as needed; a url that already ends in
     * "?" or "&" gets none). Values are percent-encoded; what is already encoded (%xx, and the '+'
     * and '*' that URLEncoder leaves, as many callers encode their values first) is kept.
     */
    public static String splicGetUrl(String url, Map<String, String> params) {
        if ( params == null || params.isEmpty() ) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        boolean hasQuery = sb.indexOf("?") >= 0;
        char last = sb.length() > 0 ? sb.charAt(sb.length() - 1) : 0;
        boolean needSep = !(last == '?' || last == '&');
        for ( Map.Entry<String, String> e : params.entrySet() ) {
            if ( e.getKey() == null ) {
                continue;
            }
            if ( needSep ) {
                sb.append(hasQuery ? '&' : '?');
            }
            hasQuery = true;
            needSep = true;
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Cache key for a request: md5 hex of the url and sorted parameters, without the access token,
     * so that the cache outlives a new login.
     */
    public static String geneCacheKey(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if ( url != null ) {
            sb.append(url.replaceAll("access_token=[^&]*&?", ""));
        }
        if ( params != null ) {
            for ( Map.Entry<String, String> e : new TreeMap<>(params).entrySet() ) {
                if ( TOKEN_KEY.equals(e.getKey()) ) {
                    continue;
                }
                sb.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for ( byte b : digest ) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // the key must still be a legal cache key
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt(i);
            if ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '+' || c == '*' ) {
                out.append(c);
            } else if ( c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)) ) {
                out.append(c);
            } else {
                int cp = s.codePointAt(i);
                String chars = new String(Character.toChars(cp));
                i += chars.length() - 1;
                try {
                    for ( byte b : chars.getBytes("UTF-8") ) {
                        out.append('%').append(String.format("%02X", b & 0xff));
                    }
                } catch (UnsupportedEncodingException e) {
                    out.append(chars);
                }
            }
        }
        return out.toString();
    }
}
