/*
 * Converts loosely typed data, arrays of Objects and XML text, into model objects. One eagerly
 * created instance is shared through getInstance. parseItem maps parallel name and value arrays
 * onto an Item and normalizes a few known fields. parseGroup builds a MediaGroup tree by recursing
 * into nested group arrays, and parseOrbjetContent hands XML to a fresh OrbjetContentParser.
 */
package com.teldebex.allplay.soundstage.provider;

import android.util.Log;

import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.IOrbjetContent;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.MediaGroup;
import com.teldebex.allplay.soundstage.model.MediaSearchRequest;
import com.teldebex.allplay.soundstage.xmlparser.OrbjetContentParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds model objects (groups, items, orbjet content) from raw content data.
 */

public class ContentModelFactory {

    private static final String TAG = "ContentModelFactory";

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static ContentModelFactory sInstance = new ContentModelFactory();

    private ContentModelFactory() {
    }

    public static ContentModelFactory getInstance() {
        Log.v(TAG, "getInstance()");
        return sInstance;
    }

    /**
     * Expects vgroup as an array laid out as field, value, count, optional subgroups at index 3
     * and optional title at index 4. Field and value slots that are not strings stay null, a count
     * that is not an Integer stays 0, and an empty title falls back to the value; for example
     * ["genre", "Jazz", 12] gives title "Jazz" and count 12. Anything that is not an Object[] is
     * logged and yields null.
     */
    private MediaGroup parseGroup(final Object vgroup,
                                  final String  q,
                                  final String  sortBy,
                                  final MediaGroup parentGroup) {
        MediaGroup mediaGroup = null;

        if (!(vgroup instanceof Object[])) {
            Log.w(TAG, "couldn't parse group, group is not an Object[]");
        } else {
            final Object[] groupArray = (Object[]) vgroup;

            String gfield = null;
            if (groupArray[0] instanceof String) {
                gfield = (String) groupArray[0];
            }

            String gvalue = null;
            if (groupArray[1] instanceof String) {
                gvalue = (String) groupArray[1];
            }
            String gtitle = gvalue;

            int gcount=0;
            if (groupArray[2] instanceof Integer) {
                gcount = (Integer) groupArray[2];
            }

            if (groupArray.length > 4) {
                gtitle = (String) groupArray[4];
            }

            if (gtitle.length() == 0) {
                gtitle = gvalue;
            }

            mediaGroup = new MediaGroup(gfield, gvalue, gtitle, gcount, new MediaSearchRequest());
            // The category is built before the subgroups are parsed because each child takes its
            // query from this group's request.
            mediaGroup.buildCategory(parentGroup, sortBy, q);

            final List<ContentListItem> subGroups = new ArrayList<ContentListItem>();
            if (groupArray.length > 3) {
                Object[] vsubGroups;
                vsubGroups = (Object [])groupArray[3];

                if (vsubGroups != null) {
                    // Each child is parsed recursively with this group as its parent; a child that
                    // is not an array adds a null entry to the list.
                    for (Object vg : vsubGroups) {
                        subGroups.add(parseGroup(vg, mediaGroup.getRequest().getQ(), sortBy, mediaGroup));
                    }
                }
            }
            mediaGroup.setSubGroups(subGroups);
        }

        return mediaGroup;
    }

    /**
     * vfields and vvalues are read in parallel by index, so vvalues, when not null, needs at least
     * as many entries as vfields. Null entries, empty strings and values of other types leave the
     * field unset.
     */
    public Item parseItem(Object[] vfields, Object[] vvalues) {

        String value = null;
        String name  = null;
        Item item    = new Item();

        for (int i = 0; i < vfields.length; i++) {
            name = vfields[i].toString();

            if (vvalues != null && vvalues[i] != null) {
                if (vvalues[i] instanceof String) {
                    value = vvalues[i].toString();

                    if (value == null && name.equals("mediaType"))
                        return null;
                    // Filter some incorrect data out of the player's media library
                    if  ( value != null && value.length() > 0) {
                        // A duration that is not a number falls back to "0"
                        if(name.equals("duration")) {
                            // For example "215.4" passes unchanged, while "n/a" is logged and
                            // stored as "0".
                            try {
                                Double.parseDouble(value);
                            } catch (final Exception e) {
                                Log.e(TAG, "parseItem - ", e);
                                value = "0";
                            }
                        } else if(name.equals("shareEmails")) {
                            // Splits on commas, trims each part and drops empty ones, so " a , ,b
                            // " becomes "a,b".
                            final StringBuilder emails = new StringBuilder();
                            for (String e : value.split(",")) {
                                e = e.trim();
                                if(e.length() > 0) {
                                    if(emails.length() != 0) {
                                        emails.append(",");
                                    }
                                    emails.append(e);
                                }
                            }
                            value = emails.toString();
                        }

                        item.setField(name, value);
                    }
                } else if (vvalues[i] instanceof Object[])
                {
                    // Array values are joined only for tags, with spaces, so ["rock", "live"]
                    // becomes "rock live". For any other name each element replaces the previous
                    // one and only the last is kept, and an empty array stores null.
                    value = null;
                    String join = null;
                    if (name.equals("tags")) {
                        join = " ";
                    }
                    Object [] vv = (Object [])vvalues[i];
                    for (Object o : vv) {
                        if (value != null && join != null) {
                            value += join + (String)o;
                        } else {
                            value = (String)o;
                        }
                    }

                    item.setField(name, value);
                }
            }
        }

        return item;
    }

    private IOrbjetContent parseOrbjetContent(final String url,
                                              final String xmlString) {

        Log.v(TAG, "parseOrbjetContent(final String xmlString)");

        // A new parser is created on every call, so no parser state carries over between
        // documents.
        return new OrbjetContentParser().parse(url, xmlString);
    }
}
