/*
 * Sends two kinds of form-encoded HTTP POST to URLs read from raw resources and turns the XML
 * replies into result objects. registerAsData posts device, locale and stored user data on the
 * caller's thread and parses the reply into a RegistrationResponse. checkForUpdates skips the
 * request unless enough days have passed since the last successful check, then posts on a new
 * thread and hands any parsed UpdateResponse to the given Handler. Both parsers read the whole
 * body into a string, trim it, and run a SAX handler that collects element text and maps known
 * element names onto fields.
 */
package com.fenmetix.zms.communication;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.RegistrationScreen;
import com.fenmetix.zms.data.SettingsManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ServerRequests {

	/**
	 * Form field names sent to the server; FenmetixApplication also uses APP_STORE_ID_KEY as a
	 * Flurry parameter key.
	 */
	public static final String UNIQUE_USER_ID_KEY = "uid";
	public static final String MSISDN_KEY = "msisdn";
	public static final String DEVICE_MODEL_KEY = "model";
	public static final String APPLICATION_VERSION_KEY = "appver";
	public static final String DEVICE_LANGUAGE_KEY = "lang";
	public static final String COUNTRY_CODE_KEY = "countryIsoCode";
	public static final String IS_GSM_KEY = "isGsm";
	public static final String BINARY_SUPPORT_KEY = "bs";
	public static final String FENMETIX_VERSION_KEY = "zlver";
	public static final String APP_STORE_ID_KEY = "appStoreId";

	/**
	 * LANGUAGE_KEY, APP_VERSION_KEY and UID_KEY hold the same strings as DEVICE_LANGUAGE_KEY,
	 * APPLICATION_VERSION_KEY and UNIQUE_USER_ID_KEY, so the server sees identical field names
	 * whichever constant is used.
	 */
	protected static final String LANGUAGE_KEY = "lang";
	protected static final String APP_VERSION_KEY = "appver";
	protected static final String PLATFORM_KEY = "platform";
	protected static final String UID_KEY = "uid";

	/**
	 * Reply element names, compared case-insensitively with each element's local name.
	 */
	private static final String STATUS_TAG = "status";
	private static final String MESSAGE_TAG = "msg";
	private static final String MSISDN_TAG = "msisdn";
	private static final String CONCAT_TAG = "concat";
	private static final String BITLY_TAG = "bitly";
	private static final String BS_TAG = "bs";

	/**
	 * Performs the POST on the calling thread and returns only after the reply is read. It returns
	 * null on a network exception or on any status other than 200; otherwise it returns whatever
	 * extractRegistrationResponse yields, which is also null when parsing fails.
	 */
	public static RegistrationResponse registerAsData(Context context) {
		String registrationUrl = RegistrationScreen.getRegistrationUrl(context);
		HttpResponse response;

		// Read data to a strings
		SettingsManager sm = SettingsManager.getSharedInstance();
		// Either value is null when the preference has never been set, and it is still added to
		// the form.
		String msisdn = sm.getPrefString("pref_msidn_key", null);
		String uid = sm.getPrefString("pref_user_id_key", null);
		// Sent as the model and manufacturer joined with an underscore.
		String model = Build.MODEL + "_" + Build.MANUFACTURER;
		String lang = Locale.getDefault().getLanguage();
		String zlver = context.getResources().getString(
				R.raw.conf_fenmetix_language_version);
		String versionName = SettingsManager.getSharedInstance()
				.getVersionName();
		TelephonyManager tMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country comes first, then the network country when the SIM gives none; the
		// result may still be empty.
		String countryCode = tMgr.getSimCountryIso();
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = tMgr.getNetworkCountryIso();
		}

		// "1" for a GSM phone and "0" for any other phone type, such as CDMA, SIP or none.
		String isGsm = (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) ? "1"
				: "0";
		String appStoreId = context.getResources().getString(
				R.raw.conf_appstore_id);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(registrationUrl);
		try {

			// Add data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair(MSISDN_KEY, msisdn));
			nameValuePairs.add(new BasicNameValuePair(UID_KEY, uid));
			nameValuePairs.add(new BasicNameValuePair(DEVICE_MODEL_KEY, model));
			nameValuePairs.add(new BasicNameValuePair(LANGUAGE_KEY, lang));
			nameValuePairs.add(new BasicNameValuePair(FENMETIX_VERSION_KEY, zlver));
			nameValuePairs.add(new BasicNameValuePair(APP_VERSION_KEY,
					versionName));
			nameValuePairs.add(new BasicNameValuePair(COUNTRY_CODE_KEY,
					countryCode));
			nameValuePairs.add(new BasicNameValuePair(IS_GSM_KEY, isGsm));
			nameValuePairs.add(new BasicNameValuePair(APP_STORE_ID_KEY,
					appStoreId));

			// The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, an
			// IOException, which the second catch handles.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			response = httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Only HTTP 200 is parsed; any other status returns null without reading the body.
		if (response.getStatusLine().getStatusCode() == 200) {
			return extractRegistrationResponse(response.getEntity());
		} else {
			return null;
		}

	}

	/**
	 * Returns at once, because the request, parsing and Handler message all happen on a new
	 * thread; the Handler's looper decides which thread sees the result.
	 */
	public static void checkForUpdates(Context context,
			final String version, final Handler handler) {

		// The throttle check runs on the calling thread, before any thread is started.
		if (!shouldCheckForUpdates(context)) {
			return;
		}
		final String checkForUpdatesUrl = context.getResources().getString(
				R.raw.check_for_updates_url);
		Thread requestThread = new Thread() {
			@Override
			public void run() {

				HttpResponse response = null;

				// A ClientProtocolException or IOException ends the thread without a message to
				// the Handler and without storing a date.
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(checkForUpdatesUrl);

					// Add data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							4);
					nameValuePairs.add(new BasicNameValuePair(PLATFORM_KEY,
							"Android"));
					nameValuePairs.add(new BasicNameValuePair(UID_KEY,
							SettingsManager.getSharedInstance().getUserID()));
					nameValuePairs.add(new BasicNameValuePair(APP_VERSION_KEY,
							version));
					nameValuePairs.add(new BasicNameValuePair(
							LANGUAGE_KEY, Locale.getDefault().getLanguage()));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					response = httpclient.execute(httppost);
					if (response.getStatusLine().getStatusCode() == 200) {
						UpdateResponse updateResponse = extractResponse(response
								.getEntity());
						if (updateResponse != null) {
							// Message.what stays 0; the receiver gets the UpdateResponse through
							// obj.
							Message message = new Message();
							message.obj = updateResponse;
							handler.sendMessage(message);

						}
						// The timestamp is saved on every HTTP 200, even when parsing returned
						// null. After a network exception or another status it is not saved, so
						// the next call tries again.
						String now = String.valueOf(System
								.currentTimeMillis());
						SettingsManager.getSharedInstance().setPrefString(
								"pref_last_check_for_updates_date", now);
					}
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		requestThread.start();

	}

	@SuppressWarnings("boxing")
	private static boolean shouldCheckForUpdates(Context context) {
		String lastCheckDateString = SettingsManager.getSharedInstance()
				.getPrefString(
						"pref_last_check_for_updates_date", null);
		// No stored date, as before the first successful check, means a check is due.
		if (TextUtils.isEmpty(lastCheckDateString)) {
			return true;

		}
		// The stored string is the millisecond count written by checkForUpdates.
		Date lastCheckDate = new Date(Long.parseLong(lastCheckDateString));
		int numOfDaysBetweenChecks = context.getResources().getInteger(
				R.raw.check_for_updates_days_interval);
		Date now = new Date(System.currentTimeMillis());
		int numOfDaysFromLastCheck = FenmetixTextUtils.differenceInDays(now,
				lastCheckDate);

		// E.g. with an interval resource of 7, a difference of 6 days gives false and a difference
		// of 7 gives true.
		return numOfDaysFromLastCheck >= numOfDaysBetweenChecks;
	}

	private static RegistrationResponse extractRegistrationResponse(
			HttpEntity httpEntity) {
		StringBuilder responseStringBuilder = new StringBuilder();
		try {
			// InputStreamReader without a charset decodes with the platform default charset.
			InputStreamReader in = new InputStreamReader(httpEntity.getContent());
			char readChars[] = new char[500];
			int count;

			// read returns -1 at end of stream, and each chunk holds count chars, not always the
			// full 500.
			while ((count = in.read(readChars)) != -1) {
				// Chunks are kept whole; only the whole reply is trimmed, before parsing.
				String contentBytesString = new String(readChars, 0, count);
				responseStringBuilder.append(contentBytesString);
			}
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness on, the parser fills in localName, which endElement matches
			// on.
			spf.setNamespaceAware(true);
			SAXParser sp;
			sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// External entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// Request that my handler now be used
			final RegistrationResponse registrationResponse = new RegistrationResponse();
			DefaultHandler handler = new DefaultHandler() {

				// Holds the text of the current element, which may come in several characters()
				// calls. It is cleared at each start tag and after each recognised end tag.
				String mTmpValue;

				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes attributes) throws SAXException {
					// Dropping text at each start tag means a parent's end tag only sees text that
					// follows its last child.
					mTmpValue = null;
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					mTmpValue = (mTmpValue == null ? "" : mTmpValue) + new String(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					if (localName.equalsIgnoreCase(MSISDN_TAG)) {
						// Assigned even when null, e.g. for an empty msisdn element.
						registrationResponse.msisdn = mTmpValue;
						mTmpValue = null;
					} else if (localName.equalsIgnoreCase(CONCAT_TAG)) {
						// Empty text leaves the field at its default false. Otherwise "1" gives
						// true, and any other text, such as "0" or "true", gives false.
						if (!TextUtils.isEmpty(mTmpValue)) {
							registrationResponse.supportsConcatenation = mTmpValue
									.equals("1") ? true : false;
						}
						mTmpValue = null;

					} else if (localName.equalsIgnoreCase(BS_TAG)) {
						// Same rule as concat: only the exact text "1" sets true.
						if (!TextUtils.isEmpty(mTmpValue)) {
							registrationResponse.bs = mTmpValue.equals("1") ? true
									: false;
						}
						mTmpValue = null;

					} else if (localName.equalsIgnoreCase(BITLY_TAG)) {
						if (!TextUtils.isEmpty(mTmpValue)) {
							registrationResponse.shouldUseBitly = mTmpValue
									.equals("1") ? true : false;
						}
						mTmpValue = null;
					}
				}
			};

			xr.setContentHandler(handler);
			InputSource is = new InputSource();
			// The XML declaration must be the very first thing in a document, so whitespace before
			// it would make the parse fail.
			is.setCharacterStream(new StringReader(responseStringBuilder
					.toString().trim()));
			xr.parse(is);
			// A reply with no known element still returns an object, with msisdn null and all
			// flags false.
			return registrationResponse;
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a parser setup, parse or read error.
		return null;

	}

	/**
	 * Reads and parses the body in the same steps as extractRegistrationResponse, but collects the
	 * status and msg elements into an UpdateResponse.
	 */
	private static UpdateResponse extractResponse(HttpEntity httpEntity) {
		StringBuilder responseStringBuilder = new StringBuilder();
		try {
			InputStreamReader in = new InputStreamReader(httpEntity.getContent());
			char readChars[] = new char[500];
			int count;

			while ((count = in.read(readChars)) != -1) {
				String contentBytesString = new String(readChars, 0, count);
				responseStringBuilder.append(contentBytesString);
			}
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp;
			sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// External entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// Request that my handler now be used
			final UpdateResponse updateResponse = new UpdateResponse();
			DefaultHandler handler = new DefaultHandler() {

				String mTmpValue;

				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes attributes) throws SAXException {
					mTmpValue = null;
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					mTmpValue = (mTmpValue == null ? "" : mTmpValue) + new String(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					if (localName.equalsIgnoreCase(STATUS_TAG)) {
						// Integer.parseInt needs the status text to be a decimal integer, e.g. "2"
						// sets 2. NumberFormatException is not among the exceptions caught below.
						updateResponse.setUpdateStatus(Integer.parseInt(mTmpValue));
						mTmpValue = null;
					} else if (localName.equalsIgnoreCase(MESSAGE_TAG)) {
						// The message is null when the msg element is empty.
						updateResponse.setResponseMessage(mTmpValue);
						mTmpValue = null;

					}
				}
			};

			xr.setContentHandler(handler);
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(responseStringBuilder
					.toString().trim()));
			xr.parse(is);
			return updateResponse;
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

}
