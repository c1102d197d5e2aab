/*
 * Builds the menu tree from an XML stream with a SAX handler. parse gives the stream to a new
 * Handler and returns the category that handler recorded as the root. The handler keeps a stack of
 * open categories. Each start tag makes a category of the kind its element name picks, adds it
 * under the category on top of the stack and pushes it; each end tag pops it, so the nesting in
 * the XML becomes the parent and child links. Any category that is an AbsSearchCategory also gets
 * its request filled from the element's attributes.
 */
package com.teldebex.allplay.soundstage.xmlparser;

import com.teldebex.allplay.soundstage.model.AbsSearchCategory;
import com.teldebex.allplay.soundstage.model.Category;
import com.teldebex.allplay.soundstage.model.InputModeSearchRequest;
import com.teldebex.allplay.soundstage.model.LocalSearchCategory;
import com.teldebex.allplay.soundstage.model.PlaylistSearchCategory;
import com.teldebex.allplay.soundstage.model.SearchCategory;
import com.teldebex.allplay.soundstage.model.SettingsCategory;
import com.teldebex.allplay.soundstage.model.SpecialPlayCategory;
import com.teldebex.allplay.soundstage.upnp.UPnPSearchCategory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the menu (res/raw/categories.xml). The root element is the root category; each nested
 * element is a child of the element around it, its kind given by its name: category, local
 * (the phone's audio), playlists, search, upnp (media servers), inputs (the speakers' inputs),
 * settings, special. Attributes: id, title, image, and for the kinds that run a request q,
 * groupBy and sortBy.
 */
public class CategoriesParser {

    public Category parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        Handler handler = new Handler();
        // The stream is closed here even when parsing throws, so the caller must not read it again
        // after parse.
        try {
            // A new handler for each call, so no stack or root carries over from an earlier parse.
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } finally {
            in.close();
        }
        return handler.mRoot;
    }

    private static class Handler extends DefaultHandler {
        private final Deque<Category> mStack = new ArrayDeque<Category>();
        private Category mRoot;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
            // peek returns null only for the outermost element, so that element has no parent.
            Category parent = mStack.peek();
            String id = a.getValue("id");
            String title = a.getValue("title");
            String image = a.getValue("image");
            Category category;
            // The outermost element always becomes a plain Category, whatever its name, because
            // parent is null for it.
            if ("category".equals(qName) || parent == null) {
                category = new Category(id, parent, title, image);
            } else if ("local".equals(qName)) {
                category = new LocalSearchCategory(id, parent, title, image);
            } else if ("playlists".equals(qName)) {
                category = new PlaylistSearchCategory(id, parent, title, image);
            } else if ("search".equals(qName)) {
                category = new SearchCategory(id, parent, title, image);
            } else if ("upnp".equals(qName)) {
                category = new UPnPSearchCategory(id, parent, title, image);
            } else if ("inputs".equals(qName)) {
                category = new AbsSearchCategory<InputModeSearchRequest>(id, parent, title, image,
                        new InputModeSearchRequest());
            } else if ("settings".equals(qName)) {
                category = new SettingsCategory(id, parent, title, image);
            } else if ("special".equals(qName)) {
                category = new SpecialPlayCategory(id, parent, title, image);
            } else {
                // An unknown name ends the whole parse with this exception, so parse returns no
                // partial tree.
                throw new SAXException("Unknown category kind: " + qName);
            }
            // For any kind built as an AbsSearchCategory, the request gets the title and the q,
            // groupBy and sortBy attributes; SAX getValue returns null for an attribute that is
            // absent.
            if (category instanceof AbsSearchCategory) {
                AbsSearchCategory<?> search = (AbsSearchCategory<?>) category;
                search.getRequest().setTitle(title);
                search.getRequest().setQ(a.getValue("q"));
                search.getRequest().setGroupBy(a.getValue("groupBy"));
                search.getRequest().setSortBy(a.getValue("sortBy"));
            }
            if (parent == null) {
                mRoot = category;
            } else {
                // Each child is appended as its start tag is read, so children keep their document
                // order.
                parent.getCategories().add(category);
            }
            // Every element is pushed, leaves included, so the pop in the matching endElement
            // always removes this one and the stack top stays the enclosing element.
            mStack.push(category);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            mStack.pop();
        }
    }
}
