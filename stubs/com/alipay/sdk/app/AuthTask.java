/*
 * Stand-in for com.alipay.sdk.app.AuthTask from the Alipay SDK (com.alipay.sdk:alipaysdk-android),
 * which is not served here. The sign-in service it stands for cannot be reached, so nothing is
 * ever authorised: a(AuthTask), the one member the app calls, answers with a failure result.
 */
package com.alipay.sdk.app;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    /**
     * Always a failed result: resultStatus "4000", an empty result and a memo saying why.
     */
    public static Map<String, String> a(AuthTask task) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "not authorised");
        result.put("result", "");
        return result;
    }
}
