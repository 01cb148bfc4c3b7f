/*
 * Collects name-to-value pairs from every attribute element of the families XML resource into a
 * map sorted by name.
 */
package com.fenmetix.zms.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.fenmetix.zms.R;

import java.io.IOException;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the device attributes, the name and value of each attribute element, from
 * res/xml/families.xml.
 */
public class FamiliesXmlParser {

	public TreeMap<String, String> getEventsFromAnXML(Context context)
			throws XmlPullParserException, IOException {
		TreeMap<String, String> attributes = new TreeMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.families);
		try {
			// Walks every pull event up to the end of the document; a repeated name keeps the
			// value of its last element.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "attribute".equals(parser.getName())) {
					attributes.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
				}
			}
		} finally {
			// Closed in finally so the resource parser is released even when parsing throws.
			parser.close();
		}
		return attributes;
	}
}
