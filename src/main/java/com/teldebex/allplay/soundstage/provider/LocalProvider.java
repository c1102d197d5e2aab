/*
 * Singleton that answers a LocalMediaSearchRequest with a ContentList built from media store
 * queries. getContent and searchContent both turn q into a selection through filters and
 * selection, which add bound values to args in the same order as the ? marks. The work then goes
 * to groups or tracks. groups counts rows per value of one column and adds a MediaGroup for each
 * value inside the paging window; tracks adds a LocalMediaItem for each row inside the window. Any
 * other action type, or a field name missing from COLUMNS, raises ContentProviderException.
 */
package com.teldebex.allplay.soundstage.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.WebServerManager;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.LocalMediaItem;
import com.teldebex.allplay.soundstage.model.LocalMediaSearchRequest;
import com.teldebex.allplay.soundstage.model.MediaGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's music, read from the media store (external audio whose is_music is set).
 * A request's q narrows it by fields ("artist=X&album=Y"). When the request groups by a field that
 * q does not fix yet, the answer is one group per value of that field with its track count, each
 * group's request narrowing q by its value; otherwise the answer is the tracks, sorted by the
 * request's sort field. Fields: title, artist, album, track, duration.
 * Each track's url field is where the phone's web server serves it.
 */
public class LocalProvider implements ILocalProvider {

    /**
     * Every field name from q, groupBy or sortBy passes through column(), which looks it up here.
     * So only these five columns can appear in the SQL text, and any other name throws.
     */
    private static final Map<String, String> COLUMNS = new HashMap<String, String>();

    static {
        COLUMNS.put("title", MediaStore.Audio.Media.TITLE);
        COLUMNS.put("artist", MediaStore.Audio.Media.ARTIST);
        COLUMNS.put("album", MediaStore.Audio.Media.ALBUM);
        COLUMNS.put("track", MediaStore.Audio.Media.TRACK);
        COLUMNS.put("duration", MediaStore.Audio.Media.DURATION);
    }

    /**
     * This order fixes the cursor indexes read in tracks: 0 id, 1 title, 2 artist, 3 album, 4
     * duration, 5 file path, 6 mime type. Reordering it means changing those indexes.
     */
    private static final String[] TRACK_PROJECTION = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE};

    /** Formats the speakers play. */
    private static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList("audio/mpeg", "audio/mp4",
            "audio/aac", "audio/x-wav", "audio/wav", "audio/flac", "audio/x-flac", "audio/ogg");

    /** Groups are listed alphabetically, ignoring case. */
    private static final Comparator<String> GROUP_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            int c = a.compareToIgnoreCase(b);
            // Ties are broken case-sensitively, so "abba" and "ABBA" stay two TreeMap keys and
            // become two groups instead of merging their counts.
            return (c != 0) ? c : a.compareTo(b);
        }
    };

    private static LocalProvider sInstance;

    private LocalProvider() {
    }

    /**
     * Synchronized so that two threads making the first call still share one instance.
     */
    public static synchronized LocalProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LocalProvider();
        }
        return sInstance;
    }

    @Override
    public IContentModel getContent(Context context, IContentAction contentAction, IContentModel modelToAppendTo)
            throws ContentProviderException {
        LocalMediaSearchRequest request = toRequest(contentAction);
        List<String> args = new ArrayList<String>();
        String selection = selection(request.getQ(), args);
        String groupBy = request.getGroupBy();
        // Example: with groupBy "artist" and an empty q, the answer is artist groups. A group's
        // request has no groupBy, so opening it lists tracks, as does a q that already holds
        // "artist=...".
        if (groupBy != null && groupBy.length() > 0 && !filters(request.getQ()).containsKey(groupBy)) {
            return groups(context, request, column(groupBy), selection, args);
        }
        return tracks(context, request, selection, args);
    }

    /**
     * The tracks within the request's q whose title, artist or album contains the text.
     */
    @Override
    public IContentModel searchContent(Context context, IContentAction contentAction, String searchQuery)
            throws ContentProviderException {
        LocalMediaSearchRequest request = toRequest(contentAction);
        List<String> args = new ArrayList<String>();
        // The backslash is escaped first so that the escapes added for % and _ are not doubled.
        // For example, "50%_off" becomes "%50\%\_off%", and ESCAPE '\' makes those characters
        // match literally.
        String like = "%" + searchQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        StringBuilder selection = new StringBuilder(selection(request.getQ(), args));
        selection.append(" AND (");
        String[] searched = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};
        for (int i = 0; i < searched.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append(searched[i]).append(" LIKE ? ESCAPE '\\'");
            // The same pattern is added once per column, after q's values, so args lines up with
            // the three ? marks in order.
            args.add(like);
        }
        selection.append(')');
        return tracks(context, request, selection.toString(), args);
    }

    private static LocalMediaSearchRequest toRequest(IContentAction contentAction) throws ContentProviderException {
        if (!(contentAction instanceof LocalMediaSearchRequest)) {
            throw new ContentProviderException("contentAction is not a LocalMediaSearchRequest");
        }
        return (LocalMediaSearchRequest) contentAction;
    }

    private static String column(String field) throws ContentProviderException {
        String column = COLUMNS.get(field);
        if (column == null) {
            throw new ContentProviderException("Unknown field: " + field);
        }
        return column;
    }

    /**
     * q's field=value pairs, values decoded.
     */
    private static Map<String, String> filters(String q) {
        // The TreeMap sorts keys, so clauses come out in key order and a repeated key keeps its
        // last value: "artist=A&artist=B" filters on B.
        Map<String, String> filters = new TreeMap<String, String>();
        if (q != null && q.length() > 0) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 drops pairs with no '=' or an empty name. "album=" is kept, with an empty
                // value.
                if (eq > 0) {
                    filters.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        return filters;
    }

    /**
     * The music selection narrowed by q, its values put in args. An empty value stands for a
     * missing one.
     */
    private static String selection(String q, List<String> args) throws ContentProviderException {
        // Example: q "artist=Miles%20Davis&album=" gives "is_music != 0 AND (album IS NULL OR
        // album = '') AND artist = ?" with args ["Miles Davis"], since album sorts before artist.
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " != 0");
        for (Map.Entry<String, String> filter : filters(q).entrySet()) {
            String column = column(filter.getKey());
            // groups counts a null column under "", so an empty value has to match both null and
            // empty text to reopen that group.
            if (filter.getValue().length() == 0) {
                selection.append(" AND (").append(column).append(" IS NULL OR ").append(column).append(" = '')");
            } else {
                selection.append(" AND ").append(column).append(" = ?");
                args.add(filter.getValue());
            }
        }
        return selection.toString();
    }

    private static IContentModel groups(Context context, LocalMediaSearchRequest request, String column,
            String selection, List<String> args) {
        // Sorted by GROUP_ORDER, so groups come out in a stable order for paging to number.
        Map<String, Integer> counts = new TreeMap<String, Integer>(GROUP_ORDER);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {column}, selection, args.toArray(new String[args.size()]), null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // All rows with no value in the column fall into one group under "".
                    String value = cursor.isNull(0) ? "" : cursor.getString(0);
                    Integer count = counts.get(value);
                    counts.put(value, (count == null) ? 1 : count + 1);
                }
            } finally {
                cursor.close();
            }
        }

        ContentList result = new ContentList();
        DataList list = result.getDataList();
        int index = 0;
        for (Map.Entry<String, Integer> group : counts.entrySet()) {
            // index counts every group, not only the ones added, so start 20 and count 10 give
            // groups 20 to 29 of the sorted whole.
            if (inPage(request, index++)) {
                // The new request has start 0, count 0 and no groupBy, so opening the group lists
                // all of its tracks.
                LocalMediaSearchRequest groupRequest = new LocalMediaSearchRequest();
                groupRequest.setTitle(group.getKey());
                MediaGroup mediaGroup = new MediaGroup(request.getGroupBy(), group.getKey(), group.getKey(),
                        group.getValue(), groupRequest);
                // Narrows the parent's q by this group's field and Uri-encoded value, and carries
                // over the sort field.
                mediaGroup.buildCategory(null, request.getSortBy(), request.getQ());
                list.addGroup(mediaGroup);
            }
        }
        return result;
    }

    private static IContentModel tracks(Context context, LocalMediaSearchRequest request, String selection,
            List<String> args) throws ContentProviderException {
        String sortBy = request.getSortBy();
        // Mapped through COLUMNS, so an unknown sort field throws before the query runs. An empty
        // or null sort field passes null, which leaves the order to the media store.
        String order = (sortBy == null || sortBy.length() == 0) ? null : column(sortBy);
        ContentList result = new ContentList();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TRACK_PROJECTION, selection, args.toArray(new String[args.size()]), order);
        if (cursor == null) {
            // With no cursor, the answer is an empty list rather than an error.
            return result;
        }
        WebServerManager webServer = WebServerManager.getInstance();
        try {
            int index = 0;
            while (cursor.moveToNext()) {
                // index counts every row in query order, so the window applies to the sorted
                // result.
                if (!inPage(request, index++)) {
                    continue;
                }
                LocalMediaItem item = new LocalMediaItem();
                String id = cursor.getString(0);
                String mimeType = cursor.getString(6);
                item.setField(Item.FIELD_ID, id);
                item.setField(Item.FIELD_TITLE, cursor.getString(1));
                item.setField(Item.FIELD_ARTIST, cursor.getString(2));
                item.setField(Item.FIELD_ALBUM, cursor.getString(3));
                // The duration is read as a number and stored as its decimal text.
                item.setField(Item.FIELD_DURATION, String.valueOf(cursor.getLong(4)));
                item.setField(LocalMediaItem.FIELD_PATH, cursor.getString(5));
                item.setField(Item.FIELD_MIME_TYPE, mimeType);
                // The web server URL is keyed by the media store id read above.
                item.setField(Item.FIELD_URL, webServer.getUrl(id));
                // Needs an exact match in the list, so a null or unlisted mime type is marked
                // unsupported.
                item.setSupportedFormat(SUPPORTED_MIME_TYPES.contains(mimeType));
                result.getDataList().addItem(item);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Whether the entry at this index is in the request's window (count 0: no limit).
     */
    private static boolean inPage(LocalMediaSearchRequest request, int index) {
        // Example: start 10 and count 5 accept indexes 10 to 14. With a count of 0 or less, every
        // index from start on is accepted.
        return index >= request.getStart() && (request.getCount() <= 0 || index < request.getStart() + request.getCount());
    }
}
