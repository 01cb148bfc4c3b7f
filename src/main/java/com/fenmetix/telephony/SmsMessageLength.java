/*
 * Fixed positions 0 to 3 for the four values of an SMS length result.
 */
package com.fenmetix.telephony;

public interface SmsMessageLength {
  static final int INDEX_SMS_COUNT = 0;
  static final int INDEX_CODE_UNITS_COUNT = 1;
  static final int INDEX_CODE_UNITS_REMAIN = 2;
  static final int INDEX_CODE_UNIT_SIZE = 3;
}
