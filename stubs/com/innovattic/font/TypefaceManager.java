// Stand-in for Innovattic's font library (not served): reads the font families listed in an xml
// resource (<family name><font style asset/></family>) and loads each font from the assets.
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TypefaceManager {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static void initialize(Context context, int xmlResource) {
        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        try {
            String family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("family")) {
                    family = parser.getAttributeValue(null, "name");
                } else if (parser.getName().equals("font")) {
                    String key = family + "-" + parser.getAttributeValue(null, "style");
                    if (!typefaces.containsKey(key)) {
                        typefaces.put(key, Typeface.createFromAsset(context.getAssets(),
                                parser.getAttributeValue(null, "asset")));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the font list", e);
        } finally {
            parser.close();
        }
    }
}
