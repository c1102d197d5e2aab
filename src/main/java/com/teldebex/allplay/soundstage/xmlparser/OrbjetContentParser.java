package com.teldebex.allplay.soundstage.xmlparser;

import android.util.Log;

import com.teldebex.allplay.soundstage.model.IOrbjetContent;
import com.teldebex.allplay.soundstage.model.OrbjetContentForm;
import com.teldebex.allplay.soundstage.model.OrbjetContentMessage;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads what an Orbjet service answers at a URL: a &lt;message&gt; or a &lt;form&gt;.
 */
public class OrbjetContentParser {
    private static final String TAG = "OrbjetContentParser";

    /**
     * @param url the URL the XML came from
     * @return the content, or null when the XML cannot be read or is of another kind
     */
    public IOrbjetContent parse(String url, String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if ("message".equals(root.getNodeName())) {
                return new OrbjetContentMessage();
            }
            if ("form".equals(root.getNodeName())) {
                return new OrbjetContentForm();
            }
        } catch (Exception e) {
            Log.e(TAG, "parse - ", e);
        }
        return null;
    }
}
