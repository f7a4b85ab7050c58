package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over kXML 2, with its event types (XmlPullParser.START_TAG, ...);
 * whitespace-only text is passed over. Parser errors come out as
 * PositionedException.
 */
public final class XmlParser
{
	/** name of the current tag */
	public String name;

	private final KXmlParser parser = new KXmlParser();

	public final void setInput(Reader reader) throws PositionedException
	{
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	public final int next() throws IOException, PositionedException
	{
		try {
			int type;
			do {
				type = parser.next();
			} while (type == XmlPullParser.TEXT && parser.isWhitespace());
			if (type == XmlPullParser.END_DOCUMENT && parser.getDepth() > 0) {
				throw new PositionedException("unexpected end of document", this, null);
			}
			name = parser.getName();
			return type;
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	public final void require(int type, String namespace, String tagName) throws IOException, PositionedException
	{
		try {
			parser.require(type, namespace, tagName);
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	/** Reads the text of the current element and moves to its end tag. */
	public final String nextText() throws IOException, PositionedException
	{
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	/** Skips the current element, moving to its end tag. */
	public final void skip() throws IOException, PositionedException
	{
		try {
			parser.skipSubTree();
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	public final String getAttributeValue(int index)
	{
		return parser.getAttributeValue(index);
	}

	public final String getPosition()
	{
		return parser.getPositionDescription();
	}
}
