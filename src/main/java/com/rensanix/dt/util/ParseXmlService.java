/*
 * Flattens an XML stream into a map from element name to trimmed text, tracking the most recent
 * open tag. A later element with the same name overwrites an earlier one.
 */
package com.rensanix.dt.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 解析服务器的 version.xml：元素名 -> 文本（versioncode、name、url）
 */
public class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, null);
		String name = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
			} else if (event == XmlPullParser.END_TAG) {
				// Clearing the name at each end tag keeps text after a closing tag from being
				// stored. In <u> <a>3</a> </u> only a maps to 3; u gets no entry.
				name = null;
			} else if (event == XmlPullParser.TEXT && name != null && parser.getText().trim().length() > 0) {
				hashMap.put(name, parser.getText().trim());
			}
			event = parser.next();
		}
		return hashMap;
	}
}
