/*
 * Turns browse and search requests on the UPnP media servers into content models for the screens,
 * all through the one UPnPManager given at creation. Both getContent and searchContent first check
 * that the action is a UPnPMediaSearchRequest, then branch on whether it names a server. With
 * none, they go over every server that findMediaServers returns; with one, they ask only that
 * server, starting at the request's object id. Browsed containers become groups carrying the
 * request that opens them, and media objects become items through toItem. A
 * SkiftaNetworkServiceException from the manager leaves as a ContentProviderException with the
 * same message.
 */
package com.teldebex.allplay.soundstage.upnp;

import android.content.Context;
import android.util.Log;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.MediaGroup;
import com.teldebex.allplay.soundstage.upnp.skifta.SkiftaNetworkServiceException;
import com.teldebex.allplay.soundstage.upnp.skifta.UPnPManager;

import java.util.List;

/**
 * Lists the media servers, their folders and tracks, and searches their tracks by text.
 * Servers come as items that are UPnPSearchCategory (opening one lists its root folder, searching
 * one searches that server), folders as groups carrying the request that opens them, tracks as
 * items whose url field is where the media is fetched.
 */
public class UPnPProvider implements IUPnPProvider {
    private static final String TAG = "UPnPProvider";

    /** Field of the groups that are a server's folders. */
    public static final String FIELD_CONTAINER = "container";

    private static UPnPProvider sInstance;

    private final UPnPManager mManager;

    private UPnPProvider(UPnPManager manager) {
        mManager = manager;
    }

    /**
     * Only the first call builds the instance; later calls return that instance and do not use the
     * manager they pass.
     */
    public static synchronized UPnPProvider getInstance(UPnPManager manager) {
        if (sInstance == null) {
            sInstance = new UPnPProvider(manager);
        }
        return sInstance;
    }

    @Override
    public IContentModel getContent(Context context, IContentAction contentAction, IContentModel modelToAppendTo)
            throws ContentProviderException {
        UPnPMediaSearchRequest request = toRequest(contentAction);
        ContentList result = new ContentList();
        DataList list = result.getDataList();
        try {
            // A request without a server lists the servers, each as a category whose request opens
            // that server's root, object id "0".
            if (request.getServerUdn() == null) {
                for (UPnPManager.MediaServer server : mManager.findMediaServers()) {
                    list.addItem(new UPnPSearchCategory(server.getUdn(), null, server.getFriendlyName(), null,
                            new UPnPMediaSearchRequest(server.getUdn(), "0")));
                }
            } else {
                // The request's start and count page the children of one container on the named
                // server.
                for (UPnPManager.MediaObject o : mManager.browse(request.getServerUdn(), request.getObjectId(),
                        request.getStart(), request.getCount())) {
                    if (o.isContainer()) {
                        // The group's request keeps the server's UDN and takes the child's id, so
                        // opening the group browses one level down.
                        list.addGroup(new MediaGroup(FIELD_CONTAINER, o.getId(), o.getTitle(), o.getChildCount(),
                                new UPnPMediaSearchRequest(request.getServerUdn(), o.getId())));
                    } else {
                        list.addItem(toItem(o));
                    }
                }
            }
        } catch (SkiftaNetworkServiceException e) {
            Log.e(TAG, "getContent - ", e);
            throw new ContentProviderException(e.getMessage());
        }
        return result;
    }

    /**
     * The tracks whose title, artist or album contains the text: under the request's container,
     * or on every server when the request names none.
     */
    @Override
    public IContentModel searchContent(Context context, IContentAction contentAction, String searchQuery)
            throws ContentProviderException {
        UPnPMediaSearchRequest request = toRequest(contentAction);
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled: the text a"b\c becomes "a\"b\\c".
        String text = "\"" + searchQuery.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        String criteria = "upnp:class derivedfrom \"object.item.audioItem\" and (dc:title contains " + text
                + " or upnp:artist contains " + text + " or upnp:album contains " + text + ")";
        ContentList result = new ContentList();
        try {
            // Across all servers each search starts at the root with offset 0 but keeps the
            // request's count, so the result can hold up to count tracks per server, one server
            // after another.
            if (request.getServerUdn() == null) {
                for (UPnPManager.MediaServer server : mManager.findMediaServers()) {
                    addItems(result, mManager.search(server.getUdn(), "0", criteria, 0, request.getCount()));
                }
            } else {
                addItems(result, mManager.search(request.getServerUdn(), request.getObjectId(), criteria,
                        request.getStart(), request.getCount()));
            }
        } catch (SkiftaNetworkServiceException e) {
            Log.e(TAG, "searchContent - ", e);
            throw new ContentProviderException(e.getMessage());
        }
        return result;
    }

    private static UPnPMediaSearchRequest toRequest(IContentAction contentAction) throws ContentProviderException {
        // A null action fails this check as well and is refused the same way.
        if (!(contentAction instanceof UPnPMediaSearchRequest)) {
            throw new ContentProviderException("contentAction is not a UPnPMediaSearchRequest");
        }
        return (UPnPMediaSearchRequest) contentAction;
    }

    private static void addItems(ContentList result, List<UPnPManager.MediaObject> objects) {
        for (UPnPManager.MediaObject o : objects) {
            // Search results can contain containers; only non-containers are kept as tracks.
            if (!o.isContainer()) {
                result.getDataList().addItem(toItem(o));
            }
        }
    }

    private static Item toItem(UPnPManager.MediaObject o) {
        Item item = new Item();
        item.setField(Item.FIELD_ID, o.getId());
        item.setField(Item.FIELD_TITLE, o.getTitle());
        item.setField(Item.FIELD_ARTIST, o.getArtist());
        item.setField(Item.FIELD_ALBUM, o.getAlbum());
        // The duration is stored as its text form, like every other field of the item.
        item.setField(Item.FIELD_DURATION, String.valueOf(o.getDuration()));
        item.setField(Item.FIELD_URL, o.getUrl());
        item.setField(Item.FIELD_MIME_TYPE, o.getMimeType());
        item.setField(Item.FIELD_THUMBNAIL_URL, o.getAlbumArtUrl());
        return item;
    }
}
