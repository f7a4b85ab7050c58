package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over kXML 2, with its event types (XmlPullParser.START_TAG, ...);
 * whitespace-only text is passed over. Parser errors come out as kXML's
 * XmlPullParserException.
 */
public final class XmlParser
{
	/** name of the current tag */
	public String name;

	private final KXmlParser parser = new KXmlParser();

	public final void setInput(Reader reader) throws XmlPullParserException
	{
		parser.setInput(reader);
	}

	public final int next() throws IOException, XmlPullParserException
	{
		int type;
		// Whitespace-only text is skipped, so callers only ever see tags and text with content.
		do {
			type = parser.next();
		} while (type == XmlPullParser.TEXT && parser.isWhitespace());
		// A document that ends with elements still open (depth above zero) is reported as an
		// error, not as a normal end.
		if (type == XmlPullParser.END_DOCUMENT && parser.getDepth() > 0) {
			throw new XmlPullParserException("unexpected end of document", parser, null);
		}
		// This is null for events that have no name, such as text or the end of the document.
		name = parser.getName();
		return type;
	}

	public final void require(int type, String namespace, String tagName) throws IOException, XmlPullParserException
	{
		parser.require(type, namespace, tagName);
	}

	/** Reads the text of the current element and moves to its end tag. */
	public final String nextText() throws IOException, XmlPullParserException
	{
		return parser.nextText();
	}

	/** Skips the current element, moving to its end tag. */
	public final void skip() throws IOException, XmlPullParserException
	{
		// kXML needs the parser to be on a start tag here; it stops on the matching end tag.
		parser.skipSubTree();
	}

	public final String getAttributeValue(int index)
	{
		return parser.getAttributeValue(index);
	}
}
