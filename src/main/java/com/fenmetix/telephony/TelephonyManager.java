package com.fenmetix.telephony;

import android.content.Context;

public class TelephonyManager {

  protected TelephonyManager() {
  }

  public static boolean hasIccCard(android.telephony.TelephonyManager manager) {
    return manager.hasIccCard();
  }

  public static String getPhoneNumber(Context context) {
    android.telephony.TelephonyManager tMgr = (android.telephony.TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    // getLine1Number may return null or empty when the SIM holds no number.
    return tMgr.getLine1Number();
  }
}
