package com.teldebex.allplay.soundstage.xmlparser;

import android.util.Log;

import com.teldebex.allplay.soundstage.model.OrbjetCategory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an Orbjet services list:
 * <pre>
 * &lt;services id="special" title="Services"&gt;
 *   &lt;service id="radio1" title="Radio" parentMenu="/music" previousItem="Playlists"
 *            searchUrl="http://host/radio1/search"/&gt;
 * &lt;/services&gt;
 * </pre>
 * into an OrbjetCategory whose children are the services.
 */
public class OrbjetCategoryParser {
    private static final String TAG = "OrbjetCategoryParser";

    /**
     * @return the list as a category, or null when the XML cannot be read
     */
    public OrbjetCategory parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            OrbjetCategory list = toCategory(root);
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "service".equals(n.getNodeName())) {
                    list.getCategories().add(toCategory((Element) n));
                }
            }
            return list;
        } catch (Exception e) {
            Log.e(TAG, "parse - ", e);
            return null;
        }
    }

    private static OrbjetCategory toCategory(Element e) {
        OrbjetCategory category = new OrbjetCategory(e.getAttribute("id"), e.getAttribute("title"));
        category.setParentMenu(attribute(e, "parentMenu"));
        category.setPreviousItemInList(attribute(e, "previousItem"));
        category.setSearchUrl(attribute(e, "searchUrl"));
        return category;
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
