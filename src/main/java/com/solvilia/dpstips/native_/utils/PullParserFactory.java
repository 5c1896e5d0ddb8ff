/*
 * Process-wide singleton that hands out XmlPullParser instances, preferring the Android platform
 * parser and otherwise using a parser factory created once in the private constructor. A failure
 * to create the factory or a parser is rethrown as an unchecked RuntimeException.
 */
package com.solvilia.dpstips.native_.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
	private static PullParserFactory _instance = null;

	private XmlPullParserFactory _factory = null;

	private PullParserFactory() {
		try {
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		return _instance;
	}

	public XmlPullParser buildParser() {
		try {
			XmlPullParser newPullParser = null;
			try {
				newPullParser = Xml.newPullParser();
			}
			catch (AssertionError ae) {
				// Platform parser unavailable; fall back to the factory below
			}
			if (newPullParser == null) {
				newPullParser = _factory.newPullParser();
			}
			return newPullParser;
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
}
