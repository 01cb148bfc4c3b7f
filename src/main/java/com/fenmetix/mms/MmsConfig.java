package com.fenmetix.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.fenmetix.zms.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Messaging settings from res/xml/mms_config.xml.
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    private static String sEmailGateway;

    private MmsConfig() {
    }

    /**
     * Reads the email gateway, the number that forwards a text to an email address or alias.
     */
    public static void init(Context context) {
        sEmailGateway = null;
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "emailGateway".equals(parser.getAttributeValue(null, "name"))) {
                    String gateway = parser.nextText();
                    sEmailGateway = TextUtils.isEmpty(gateway) ? null : gateway;
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Cannot read mms_config", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read mms_config", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Returns null when there is no email gateway.
     */
    public static String getEmailGateway() {
        return sEmailGateway;
    }
}
