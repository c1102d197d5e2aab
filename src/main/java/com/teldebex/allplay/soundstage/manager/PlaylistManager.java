package com.teldebex.allplay.soundstage.manager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.MediaItemSerialized;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The saved playlists, kept on the phone's external storage in SoundStage/sample.properties as a
 * serialised Hashtable of playlist name to its items (the file PlayerStateFragment reads).
 */
public class PlaylistManager {
    private static final String TAG = "PlaylistManager";

    /** ContentProviderException code of a storage failure. */
    private static final int SD_CARD_ERROR = 1;

    private static PlaylistManager sInstance;

    private Context mContext;

    private PlaylistManager() {
    }

    public static synchronized PlaylistManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlaylistManager();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The names of the saved playlists, in alphabetical order.
     */
    public synchronized List<String> getPlaylists() {
        List<String> names = new ArrayList<String>(read().keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The items of the named playlist, or null when there is no such playlist.
     */
    public synchronized List<MediaItem> getPlaylist(String name) {
        ArrayList<MediaItemSerialized> saved = read().get(name);
        if (saved == null) {
            return null;
        }
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaItemSerialized item : saved) {
            items.add(item.toMediaItem());
        }
        return items;
    }

    /**
     * Saves the items under the name, replacing a playlist of that name.
     *
     * @throws ContentProviderException with code 1 when the storage cannot be written
     */
    public synchronized void savePlaylist(String name, List<MediaItem> items) throws ContentProviderException {
        Hashtable<String, ArrayList<MediaItemSerialized>> playlists = read();
        ArrayList<MediaItemSerialized> saved = new ArrayList<MediaItemSerialized>();
        for (MediaItem item : items) {
            saved.add(new MediaItemSerialized(item));
        }
        playlists.put(name, saved);
        write(playlists);
    }

    /**
     * Deletes the named playlist; nothing happens when there is none.
     *
     * @throws ContentProviderException with code 1 when the storage cannot be written
     */
    public synchronized void deletePlaylist(String name) throws ContentProviderException {
        Hashtable<String, ArrayList<MediaItemSerialized>> playlists = read();
        if (playlists.remove(name) != null) {
            write(playlists);
        }
    }

    private static File file() {
        return new File(Environment.getExternalStorageDirectory(), "SoundStage/sample.properties");
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, ArrayList<MediaItemSerialized>> read() {
        File file = file();
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only the playlist types may be read, as in PlayerStateFragment.
                        String name = desc.getName();
                        if (!(name.equals(Hashtable.class.getName()) || name.equals(ArrayList.class.getName())
                                || name.equals(MediaItemSerialized.class.getName())
                                || (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0))) {
                            throw new InvalidClassException(name, "Unexpected class in playlist file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                try {
                    return (Hashtable<String, ArrayList<MediaItemSerialized>>) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Unreadable playlist file " + file, e);
            }
        }
        return new Hashtable<String, ArrayList<MediaItemSerialized>>();
    }

    private void write(Hashtable<String, ArrayList<MediaItemSerialized>> playlists) throws ContentProviderException {
        File file = file();
        try {
            file.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(playlists);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write playlist file " + file, e);
            throw new ContentProviderException("Cannot save playlists: " + e.getMessage(), SD_CARD_ERROR);
        }
    }
}
