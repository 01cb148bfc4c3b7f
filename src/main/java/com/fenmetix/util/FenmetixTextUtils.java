/*
 * Static helpers for SMS text and phone numbers: GSM 7-bit membership checks, whitespace and
 * last-word detection, extraction of an i= or m= parameter value, loose phone-number matching on
 * trailing significant digits, and whole-day date differences. They keep no state besides
 * constants.
 */
package com.fenmetix.util;

import android.text.TextUtils;

import java.util.Date;

public class FenmetixTextUtils {

  /**
   * Membership table for isGsm7Char; a character counts as GSM 7-bit only if it occurs in this
   * string.
   */
  private static final String GSM7_CHARS = " @£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}\\[~]|€ÆæßÉ!\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà\n\r";
  private static final int MIN_MSISDN_LENGTH = 9;
  public static final int MSISDN_SIGNIFICANT_DIGITS_LENGTH = 7;
  private static final int NUM_OF_MILISECONDS_IN_A_DAY = (24 * 60 * 60 * 1000);

  public static boolean isGsm7Char(char ch) {
    return GSM7_CHARS.indexOf(ch) != -1;
  }

  /**
   * Null or empty input counts as GSM 7-bit, because the loop is skipped and true is returned.
   */
  public static boolean isGsm7String(String str) {
    if (!TextUtils.isEmpty(str)) {
      for (char ch : str.toCharArray()) {
        if (!isGsm7Char(ch)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Only space, line feed, tab and carriage return count here, the same four characters
   * isSeperator accepts.
   */
  public static boolean stringEndWithWhiteSpace(String message) {
    if (message.endsWith(" ") || message.endsWith("\n") || message.endsWith("\t") || message.endsWith("\r")) {
      return true;
    }
    return false;
  }

  public static boolean isSeperator(char ch) {
    return (ch == ' ')||(ch == '\n')||(ch == '\t')||(ch == '\r');
  }

  public static String lastWordInString(String string) {
    // Example: "hello big<tab>world " trims to end at "world", the tab at index 9 is the last
    // separator, and "world" is returned; text with no separator comes back whole.
    String trimmedString = string.trim();
    // The word starts after the last separator of any kind.
    int lastWordStartIndex = trimmedString.lastIndexOf(' ');
    lastWordStartIndex = Math.max(lastWordStartIndex, trimmedString.lastIndexOf('\t'));
    lastWordStartIndex = Math.max(lastWordStartIndex, trimmedString.lastIndexOf('\n'));
    lastWordStartIndex = Math.max(lastWordStartIndex, trimmedString.lastIndexOf('\r'));
    if (lastWordStartIndex == -1) {
      return trimmedString;
    }
    return trimmedString.substring(lastWordStartIndex + 1);
  }
  
  public static String getDecodedMessageBody(String sms){
    String result = null;
    
    String msgStart1 = "i=";
    
    String msgStart2 = "m=";
    
    String msgEnd1 = " ";
    
    String msgEnd2 = "&";
    
    if (sms != null && !TextUtils.isEmpty(sms)) {
      // The last i= wins, and m= is tried only when no i= exists; both markers are two characters,
      // so skipping msgStart2.length() works for either.
      int s = sms.lastIndexOf(msgStart1);
      if (s < 0){
        s = sms.lastIndexOf(msgStart2);
      }
      if (s >= 0){
        s += msgStart2.length();
        String smsEnd = sms.substring(s);
        int e1 = smsEnd.indexOf(msgEnd1);
        int e2 = smsEnd.indexOf(msgEnd2);
        int e = 0;
        // An & ends the value even when a space comes earlier, e.g. "m=ab c&d" gives "ab c"; with
        // neither, the value runs to the end of the text.
        if (e2 != -1){
          // we have & in msg
          e = e2;
        } else if (e1 != -1) {
          // we have some space
          e = e1;
        } else if (e == 0) {
          e = smsEnd.length(); 
        }
        e += s;
        if (e < 0 ){
          e = sms.length(); 
        }
        // Example: "x m=abc&y=1" gives s = 4 and e = 4 + 3 = 7, so "abc"; an & right after the
        // marker makes s equal e and leaves null.
        if (s < e){
          result = sms.substring(s, e);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Null or empty input never matches. After the quick equality checks, one leading + or 0 and
   * then all leading zeros are stripped. Two short codes (under 7 digits, or starting with *) must
   * match exactly, two numbers of 7 or more digits match on their last 7, and any other pairing is
   * false.
   */
  public static boolean comparePhoneNumbers(String na, String nb) {
	    
    if (na == null || (na.length() == 0) || nb == null || (nb.length() == 0))
    {
      return false;
    }
    
    
    // let's speed up a bit...
    if (na.equals(nb))
      return true;
    
    boolean isplus1 = na.charAt(0) == '+';
    boolean isplus2 = nb.charAt(0) == '+';
    
    //special case for two international numbers
    if (isplus1 && isplus2){
      return na.equals(nb);
    }
    
    boolean isstar1 = na.charAt(0) == '*';
    boolean isstar2 = nb.charAt(0) == '*';
    
    boolean iszero1 = na.charAt(0) == '0';
    boolean iszero2 = nb.charAt(0) == '0';
    
   //do some normalization
    if (isplus1 || iszero1)
    {
      na = na.substring( 1);
    }
      
    if (isplus2 || iszero2)
    {
      nb = nb.substring( 1);
    }
    
    int la = na.length();
    int lb = nb.length();
    
    //remove all leading '0'
    while (la > 0 && na.charAt(0) == '0')
    {
      na = na.substring(1);
      la--;
    }
    
    while (lb > 0 && nb.charAt(0) == '0')
    {
      nb = nb.substring( 1);
      lb--;
    }
    
    //if there are two international numbers with different endings, return false
    if (isplus1 && isplus2 && la > 0 && lb > 0 && na.charAt(0) != nb.charAt(0)){
      return false;
    }
    
    // Example: "0123456789" loses its 0 (9 digits left) and "+99123456789" its + (11 digits); both
    // end in "3456789", so they match.
    boolean isMsisdn1 = (!isstar1 && la >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);
    boolean isMsisdn2 = (!isstar2 && lb >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);
    
    boolean isShortCode1 = ((isstar1 || !isplus1) && la < MSISDN_SIGNIFICANT_DIGITS_LENGTH);
    
    boolean isShortCode2 = ((isstar2 || !isplus2) && lb < MSISDN_SIGNIFICANT_DIGITS_LENGTH);
    
    if (isShortCode1 && isShortCode2){
      return na.equals(nb);
    }
    else if (isMsisdn1 && isMsisdn2) {
      String na2 = na.substring(la - MSISDN_SIGNIFICANT_DIGITS_LENGTH);
      String nb2 = nb.substring(lb - MSISDN_SIGNIFICANT_DIGITS_LENGTH);
      return na2.equals(nb2);
    }
    
    return false;
  }
  
  public static int differenceInDays(Date d1, Date d2){
    // Integer division truncates toward zero: 36 hours gives 1 and minus 36 hours gives -1, so a
    // d1 earlier than d2 yields a negative count.
    return (int) ((d1.getTime() - d2.getTime()) / NUM_OF_MILISECONDS_IN_A_DAY);
  }

  /**
   * Keeps the last 9 characters, e.g. "0123456789" becomes "123456789"; shorter input is returned
   * as is, and empty input gives null.
   */
  public static String getSignificatMsisdnDigits(String msisdn) {
    if (TextUtils.isEmpty(msisdn)) {
      return null;
    }
    if (msisdn.length() < MIN_MSISDN_LENGTH) {
     return msisdn;
    }
    int startPosition = msisdn.length() - MIN_MSISDN_LENGTH;
    return msisdn.substring(startPosition);
  }
  
}
