/*
 * Lists the saved playlists from PlaylistManager and the tracks of one playlist, in two steps
 * driven by the request's q string. Without an id query parameter, getContent returns one
 * MediaGroup per playlist name, each carrying a new request whose q is the original plus an
 * encoded id. Passing that request back returns the playlist's MediaItems wrapped as
 * LocalMediaItems. searchContent returns null.
 */
package com.teldebex.allplay.soundstage.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.PlaylistManager;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.LocalMediaItem;
import com.teldebex.allplay.soundstage.model.MediaGroup;
import com.teldebex.allplay.soundstage.model.PlaylistSearchRequest;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.List;

public class PlaylistProvider implements IPlaylistProvider {
    private static final String TAG = "PlaylistProvider";

    /**
     * Created on the first getInstance call, with the same double check under the class lock used
     * by InputModeProvider.
     */
    private static PlaylistProvider sInstance;

    /**
     * Get a singleton instance of the playlist provider.
     * 
     * @return {@link PlaylistProvider}
     */
    public static PlaylistProvider getInstance() {
        if (sInstance == null) {
            synchronized (PlaylistProvider.class) {
                if (sInstance == null) {
                    sInstance = new PlaylistProvider();
                }
            }
        }
        return sInstance;
    }

    @Override
    public IContentModel getContent(Context context,
            final IContentAction contentAction,
            final IContentModel listToAppend) throws ContentProviderException {
        Log.v(TAG,
                "getContent(final IContentAction contentAction, final IContentModel listToAppend)");
        // A null request and any other request type both throw ContentProviderException.
        if (!(contentAction instanceof PlaylistSearchRequest)) {
            throw new ContentProviderException(
                    "contentAction not a PlaylistSearchRequest!");
        }

        // get the request instance
        PlaylistSearchRequest request = (PlaylistSearchRequest) contentAction;

        String grouping = request.getGroupBy();
        Uri uri = Uri.parse(request.getQ());

        PlaylistManager mgr = PlaylistManager.getInstance();
        ContentList contentList = new ContentList();
        DataList dataList = contentList.getDataList();

        // Chooses the mode: null means list all playlists, and any other value is a playlist name
        // to open.
        String id = uri.getQueryParameter("id");

        if (id == null) {
            for (String playlist : mgr.getPlaylists()) {
                PlaylistSearchRequest playlistRequest = new PlaylistSearchRequest();
                // Uri.encode keeps names with spaces or ampersands intact: the playlist Rock &
                // Roll gives q plus ?id=Rock%20%26%20Roll, which getQueryParameter decodes back to
                // the name on the next call.
                playlistRequest.setQ(request.getQ() + "?id=" + Uri.encode(playlist));

                // create the group object
                MediaGroup mg = new MediaGroup(grouping, playlist, playlist, 0,
                        playlistRequest);

                dataList.addGroup(mg);
            }
        } else {
            Log.e(TAG,
                    "[getContent] id=" + id);

            // we have a request for a playlist
            List<MediaItem> items = mgr.getPlaylist(id);

            // A null result from getPlaylist gives an empty ContentList, not an error.
            if (items != null) {
                for (MediaItem item : items) {
                    LocalMediaItem localMediaItem = new LocalMediaItem();
                    localMediaItem.setMediaItem(item);
                    // Every playlist entry is marked as a supported format without any check.
                    localMediaItem.setSupportedFormat(true);
                    dataList.addItem(localMediaItem);
                }
            }
        }

        // Never null: an empty ContentList comes back when there are no playlists or no items.
        return contentList;
    }

    @Override
    public IContentModel searchContent(Context context,
            IContentAction contentRequest, String searchText)
            throws ContentProviderException {
        return null;
    }

}
