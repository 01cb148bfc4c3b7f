/*
 * Builds and parses SMS texts that carry a shortened download link. createBitlyShortendMessage
 * asks the shorten API for a link and joins body, newline, promotional text and link. The parsers
 * split such texts at the newline before the link marker. BitlyMessageToZms expands the link
 * through the expand API and decodes the result, falling back to local parsing when that fails.
 * Each HTTP call uses a fresh DefaultHttpClient that is shut down afterwards, and a failed call
 * prints a stack trace and yields null.
 */
package com.fenmetix.util;

import android.net.Uri;
import android.text.TextUtils;

import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitlyUtils {
  private static final String BITLY_URL = "https://api.bitly.com/v3/shorten?login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&longUrl=";
  private static final String BITLY_EXPAND_REQUEST = "https://api.bitly.com/v3/expand?shortUrl=$$TARGET_URL$$&login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&format=txt";
  private static final String REPLACE_URL_PATTEN = "$$TARGET_URL$$";
  public static final String MESSAGE_DELIMITER = "\n";
  public static final String BITLY_EXPAND_URL_PATTERN = "http://short.example/";
  /**
   * Length assumed for a returned short link when getMessageLength estimates a message's size.
   */
  private static final int BITLY_URL_LENGTH = 22;

  /**
   * Expands the short link in messageBody through the expand API. Returns the plain-text long URL,
   * or null with no link, on a non-200 status or an I/O failure.
   */
  public static String expandBitlyUrl(String messageBody) {
    // Takes everything from the first link marker to the end of the text, trimmed; with no marker,
    // no request is made.
    String shortUrl = extractBitlyURL(messageBody);
    if (shortUrl == null)
      return null;
    HttpClient httpclient = new DefaultHttpClient();
    try {
      String bitlyUrlsafe = URLEncoder.encode(shortUrl, "UTF-8");
      // The zms.bitly.expand.url system property can replace the request template; the URL-encoded
      // short link goes in place of the placeholder marker.
      String bitlyRequest = System.getProperty("zms.bitly.expand.url", BITLY_EXPAND_REQUEST).replace(REPLACE_URL_PATTEN, bitlyUrlsafe);
      HttpGet httpget = new HttpGet(bitlyRequest);
      HttpResponse response = httpclient.execute(httpget);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        StringBuilder builder = new StringBuilder();
        InputStreamReader in = new InputStreamReader(response.getEntity().getContent());
        char[] arr = new char[160];
        int count;
        while ((count = in.read(arr)) != -1) {
          // Each chunk is trimmed on its own, so whitespace at the edges of every 160-char read is
          // dropped before the pieces are joined.
          String contentBytesString = new String(arr, 0, count).trim();
          builder.append(contentBytesString);
        }
        return builder.toString();
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs on every exit, including the early return of the expanded URL, so the client's
      // connections are always released.
      httpclient.getConnectionManager().shutdown();
    }
    return null;
  }

  // https://api.bitly.com/v3/shorten?login={$$LOGIN_NAME$$}&apiKey=R_[32 hex characters]&longUrl={encoded url}"
  public static String createBitlyShortendMessage(String messageBody, String promotionalText, Uri downloadUrl) {
    // Checked before the request: any character outside the GSM 7-bit set means the body is left
    // out of the result entirely.
    boolean hasNonGsm7Chars = !FenmetixTextUtils.isGsm7String(messageBody);

    HttpClient httpclient = new DefaultHttpClient();
    try {
      String urlSafeDownloadUrl = URLEncoder.encode(downloadUrl.toString(), "UTF-8");
      // The zms.bitly.shorten.url property can replace the base request; the encoded long URL is
      // appended, followed by format=txt.
      String shortenUrlRequestUrl = System.getProperty("zms.bitly.shorten.url", BITLY_URL) + urlSafeDownloadUrl + "&format=txt";
      HttpGet httpget = new HttpGet(shortenUrlRequestUrl);
      HttpResponse response = httpclient.execute(httpget);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        StringBuilder builder = new StringBuilder();
        InputStreamReader in = new InputStreamReader(response.getEntity().getContent());
        char[] arr = new char[100];
        int count;
        while ((count = in.read(arr)) != -1) {
          String contentBytesString = new String(arr, 0, count).trim();
          builder.append(contentBytesString);
        }
        String messageLink = builder.toString();
        if (hasNonGsm7Chars) {
          return promotionalText + " " + messageLink;
        } else {
          // Example: if getMaxTextLength gives 160, a 22-char link and a 20-char promotion leave
          // 160 - 22 - 20 - 1 = 117 chars, so a longer body is cut to its first 117.
          int messageMaxLength = new ZmsEncoder().getMaxTextLength(messageBody + promotionalText);
          int remainingMessageLength = messageMaxLength - messageLink.length() - promotionalText.length() - 1;
          if (messageBody.length() > remainingMessageLength) {
            messageBody = messageBody.substring(0, remainingMessageLength);
          }
          return messageBody + MESSAGE_DELIMITER + promotionalText + " " + messageLink;
        }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      httpclient.getConnectionManager().shutdown();
    }
    return null;
  }

  /**
   * Estimates the final length without calling the API: "hi" and "x" join as "hi", newline, "x" (4
   * chars), plus 22 for the link, giving 26.
   */
  public static int getMessageLength(String message, String promotionalText) {
    String bitlyMessage = message + MESSAGE_DELIMITER + promotionalText;
    return bitlyMessage.length() + BITLY_URL_LENGTH;
  }

  public static String extractBitlyURL(String message) {
    int urlIndex = message.indexOf(BITLY_EXPAND_URL_PATTERN);
    if (urlIndex < 0)
      return null;
    // Everything after the marker, including any trailing text, becomes part of the returned URL.
    return message.substring(urlIndex).trim();
  }

  public static boolean isBitly(String message) {
    return message.contains(BITLY_EXPAND_URL_PATTERN);
  }

  public static boolean isBitlyNonUserText(String message) {
    // A link with no newline anywhere means the text holds no user body ahead of the link.
    return (!message.contains(MESSAGE_DELIMITER)) && isBitly(message);
  }

  public static boolean isFenmetixBitlyMessage(String message) {
    if (!isBitly(message)) {
      return false;
    }

    // Only the text before the first marker is searched, so a newline after the link doesn't count
    // as a body separator.
    int linkIndex = message.indexOf(BITLY_EXPAND_URL_PATTERN);
    int messageEndIndex = message.substring(0, linkIndex).indexOf(MESSAGE_DELIMITER);

    return messageEndIndex >= 0;
  }

  public static String extractsMessageBody(String bitlyMessage) {
    // Uses the last marker and the last newline before it; with no marker, lastIndexOf from -1
    // finds nothing, and the whole text comes back, just as it does when there is no newline.
    int bitlyLinkIndex = bitlyMessage.lastIndexOf(BITLY_EXPAND_URL_PATTERN);
    int endIndex = bitlyMessage.lastIndexOf(MESSAGE_DELIMITER, bitlyLinkIndex);
    if (endIndex < 0) {
      return bitlyMessage;
    }
    return bitlyMessage.substring(0, endIndex);
  }

  /**
   * Tries three sources in order: the expanded long URL, if decodeFenmetixSms accepts it; then a
   * link-only text without newlines; otherwise the encoder's own parsing of the raw body.
   */
  public static ZmsMessage BitlyMessageToZms(String messageBody, String senderAddress,
      ZmsDecoder decoder, ZmsEncoder encoder) {
    // first, try expanding bitly and getting message from there.
    ZmsMessage zms;
    String newBody = BitlyUtils.expandBitlyUrl(messageBody);
    // On success decodeFenmetixSms runs twice on the same text.
    if (!TextUtils.isEmpty(newBody) && (decoder.decodeFenmetixSms(newBody) != null)) {
      ZmsDataMessage zmsData = decoder.decodeFenmetixSms(newBody);
      zms = ZmsMessage.fromData(zmsData);
    } else if (BitlyUtils.isBitlyNonUserText(messageBody)) {
      zms = ZmsMessage.BitlyNoUserTextMessage(messageBody, senderAddress);
    } else {
      // last resort - get message body for non-bitly message (spaces, ect)
      zms = encoder.bitlyMessageToZms(messageBody, senderAddress);
    }
    return zms;
  }
}
