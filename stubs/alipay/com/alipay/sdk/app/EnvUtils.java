// Stand-in for the Alipay SDK's environment switch (a payment service, not served here).
package com.alipay.sdk.app;

public final class EnvUtils {
  public enum EnvEnum {
    ONLINE,
    SANDBOX
  }

  private static volatile EnvEnum env = EnvEnum.ONLINE;

  private EnvUtils() {}

  public static void setEnv(EnvEnum value) {
    env = value;
  }

  public static boolean isSandBox() {
    return env == EnvEnum.SANDBOX;
  }
}
