// Stand-in for the Alipay SDK's PayTask (a payment service, not served here). No payment can be
// made through it: every checkout ends as one the user did not complete (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
  private final Activity activity;

  public PayTask(Activity activity) {
    this.activity = activity;
  }

  /** Runs the checkout for orderInfo and returns the SDK's result map. */
  public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
    if (orderInfo == null || orderInfo.isEmpty()) throw new IllegalArgumentException("orderInfo is empty");
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("result", "");
    result.put("memo", EnvUtils.isSandBox() ? "Sandbox payment not completed." : "Payment not completed.");
    return result;
  }
}
