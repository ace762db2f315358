/* Stand-in for Alipay's pay call (com.alipay.sdk.app.PayTask): no billing here. Every payment
 * answers unpaid (6001, cancelled by the user). Only a test's own call to setResultForTest sets
 * another answer; null brings back the unpaid one. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String testResult;

    public PayTask(Activity activity) {
    }

    public String pay(String payInfo, boolean isShowPayLoading) {
        return testResult != null ? testResult : "resultStatus={6001};memo={用户取消};result={}";
    }

    public static void setResultForTest(String result) {
        testResult = result;
    }
}
