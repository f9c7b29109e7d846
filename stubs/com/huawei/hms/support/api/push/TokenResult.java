// Stand-in for Huawei Mobile Services (com.huawei.hms.support.api.push): the answer to a push token request (this stand-in never holds a token).
package com.huawei.hms.support.api.push;

public class TokenResult {
}
