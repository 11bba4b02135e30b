package se.synenia.media.reader.avg;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AVG file: an {@code <avg width height>} element holding {@code <path>} elements with
 * "class" (space separated colour classes), "fill" (#AARRGGBB or #RRGGBB), optional "fill-rule"
 * ("evenodd") and "d" (path data as SvgPath reads it).
 */
public class AvgParser {
	private static final String TAG = "AvgParser";

	/**
	 * Returns null when the resource cannot be read or parsed.
	 */
	public static AvgImage createFromRawResourceId(Resources resources, int resourceId) {
		InputStream inputStream = resources.openRawResource(resourceId);
		try {
			return parse(inputStream);
		} catch (XmlPullParserException | IOException | SvgPath.NotSupportedLetterException
				| IllegalArgumentException e) {
			Log.e(TAG, "Failed to parse AVG resource " + resourceId, e);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// Nothing to do.
			}
		}
	}

	private static AvgImage parse(InputStream inputStream)
			throws XmlPullParserException, IOException, SvgPath.NotSupportedLetterException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the XML declaration.
		parser.setInput(inputStream, null);

		AvgImage image = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) continue;

			// A later avg element starts a new image and drops the paths read before it. With no
			// avg element at all, null is returned.
			if ("avg".equals(parser.getName())) {
				image = new AvgImage(Float.parseFloat(parser.getAttributeValue(null, "width")),
						Float.parseFloat(parser.getAttributeValue(null, "height")));
			} else if ("path".equals(parser.getName()) && image != null) {
				String classes = parser.getAttributeValue(null, "class");
				String fill = parser.getAttributeValue(null, "fill");
				// Any other fill-rule value, or none, uses winding.
				FillType fillType = "evenodd".equals(parser.getAttributeValue(null, "fill-rule"))
						? FillType.EVEN_ODD : FillType.WINDING;

				Path path = new Path(new Point[0], fillType);
				path.addPathStateChange(new SvgPath(parser.getAttributeValue(null, "d")));
				// Runs of spaces separate classes, and a missing fill is black. A bad colour or a
				// bad size throws IllegalArgumentException (NumberFormatException is one), which
				// createFromRawResourceId catches.
				image.addPath(path, classes == null ? new String[0] : classes.trim().split(" +"),
						fill == null ? Color.BLACK : Color.parseColor(fill));
			}
		}
		return image;
	}
}
