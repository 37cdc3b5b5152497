/*
 * Parses an XML string into an XmlDocument tree and keeps the last string parsed, with its result,
 * in a one-entry cache. parse checks the cache first. It then walks pull-parser events, creating
 * the root node at a START_TAG and recursing through parseElement and readAttributes for nested
 * elements. It caches a document only when parsing reached END_DOCUMENT without an exception.
 */
package com.iflytek.pushclient.json;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

	
	/**
	 * A repeat call with an equal string returns the same XmlDocument instance. A null string or a
	 * parse error gives an empty or partly filled document, which is not cached.
	 */
	public static XmlDocument parse(String xml) {

		XmlDocument document = getCachedDocument(xml);

		if (document != null) {
			return document;
		}
		document = new XmlDocument();

		XmlPullParser pullParser = Xml.newPullParser();

		try {

			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());

			pullParser.setInput(inputStream, "utf-8"); // 为xml设置要解析的xml数据
			int eventType = pullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					document.createRoot(pullParser.getName());

					parseElement(pullParser, document.getRoot());

					break;

				case XmlPullParser.END_TAG:

					break;
				}
				eventType = pullParser.next();
			}

			cacheDocument(document, xml);

			inputStream.close();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return document;
	}

	private synchronized static XmlDocument getCachedDocument(String xml) {

		if (lastXml != null && lastXml.equals(xml)) {

			return cachedDocument;
		}
		return null;
	}

	private synchronized static void cacheDocument(XmlDocument document, String xml) {
		cachedDocument = document;
		lastXml = xml;
	}

	/**
	 * Consumes events up to this element's own END_TAG. Each nested element's END_TAG is consumed
	 * by the recursive call, so this loop stops only at the matching close.
	 */
	private static void parseElement(XmlPullParser parser, JsonNode node) throws XmlPullParserException, IOException {

		readAttributes(parser, node);

		int type = parser.next();
		while (type != XmlPullParser.END_TAG) {

			if (type == XmlPullParser.TEXT) {
				node.setText(parser.getText());
			} else if (type == XmlPullParser.START_TAG) {
				String tagName = parser.getName();

				parseElement(parser, node.addChild(tagName));
			}
			type = parser.next();
		}

	}

	private static void readAttributes(XmlPullParser parser, JsonNode node) {
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			node.setAttribute(name, value);
		}
	}

	private static XmlDocument cachedDocument;

	private static String lastXml;
}
