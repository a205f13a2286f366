/*
 * Holds a MimeTypes value and an XmlPullParser as two public fields, with no methods.
 */
package org.openintents.filemanager.util;

import org.xmlpull.v1.XmlPullParser;

public class MimeTypeParser {

	public MimeTypes mimeTypes;

	public XmlPullParser parser;


}
