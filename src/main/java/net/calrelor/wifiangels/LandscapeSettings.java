/*
 * Reads landscape definitions from an XML stream, taken either from the app asset
 * landscapeSettings.xml or from a stream the caller supplies, and turns them into a list of
 * Landscape objects. The constructors only open or store the stream. getLandscapes reads it and
 * closes it. Parsing walks the document with a pull parser. It creates a Landscape for each
 * landscape tag and attaches each following range tag to the landscape created last.
 */
package net.calrelor.wifiangels;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.calrelor.wifiangels.landscape.Landscape;
import net.calrelor.wifiangels.landscape.Range;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LandscapeSettings {

	/**
	 * Set by a constructor and closed by getLandscapes. Stays null if the asset cannot be opened.
	 */
	private InputStream landscapeSettingsStream = null;

	public LandscapeSettings(AssetManager assets) {
		try {
			landscapeSettingsStream = assets.open("landscapeSettings.xml");
		} catch (IOException e) {
			System.out.println("ERROR reading landscape settings: "
					+ Log.getStackTraceString(e));
		}
	}

	public LandscapeSettings(InputStream stream) {
		landscapeSettingsStream = stream;
	}

	public List<Landscape> getLandscapes() {

		List<Landscape> landscapes = null;
		// Returns null, not an empty list, when reading or parsing fails. Callers must check for
		// null.
		// The stream is closed once it is read, whether or not the parse succeeds.
		try (InputStream in = landscapeSettingsStream) {
			landscapes = parse(in);
		} catch (XmlPullParserException e) {
			System.out.println("ERROR parsing landscape settings: "
					+ Log.getStackTraceString(e));

		} catch (IOException e) {
			System.out.println("ERROR reading landscape settings: "
					+ Log.getStackTraceString(e));

		}

		return landscapes;
	}

	private List<Landscape> parse(InputStream in)
			throws XmlPullParserException, IOException {
		List<Landscape> entries = new ArrayList<>();
		Landscape currentLandscape = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);

		// Tags that match none of the three names are skipped, along with their attributes.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Start by looking for the landscape tag
				if (parser.getName().equals("landscape")) {
					// Attributes are read by position, not by name, so their order in the XML
					// matters: id, then alt, then the event name.
					int id = Integer.parseInt(parser.getAttributeValue(0));
					String alt = parser.getAttributeValue(1);
					String fmodEvent = parser.getAttributeValue(2);
					currentLandscape = new Landscape(id, alt, fmodEvent);
					entries.add(currentLandscape);

					System.out.println("Created landscape " + alt);
				} else if (parser.getName().equals("numberOfNetworks")) {
					// A range tag before any landscape tag finds currentLandscape still null. Each
					// range tag needs two integer attributes, passed in their XML order to Range.
					currentLandscape.setNonRange(new Range(
							Integer.parseInt(parser.getAttributeValue(0)),
							Integer.parseInt(parser.getAttributeValue(1))));
				} else if (parser.getName().equals("intensityVariaion")) {
					currentLandscape.setIvRange(new Range(
							Integer.parseInt(parser.getAttributeValue(0)),
							Integer.parseInt(parser.getAttributeValue(1))));
				}
			}
		}

		return entries;
	}

}
