package com.teldebex.allplay.soundstage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * The host's part of the phone's music: the media store's audio rows (the `media` authority),
 * each with a real file behind it, which LocalProvider lists and the phone's web server serves.
 */
public class PhoneMedia extends ContentProvider {
    private SQLiteDatabase mDb;
    private File mFolder;

    /** Registers an empty media store whose files are copied into the folder. */
    public static PhoneMedia register(File folder) {
        PhoneMedia media = Robolectric.buildContentProvider(PhoneMedia.class).create("media").get();
        media.mFolder = folder;
        return media;
    }

    /**
     * Adds a track, a copy of stubs/media/{source} named after its title; artist and album may be
     * null. Gives the copy.
     */
    public File add(String title, String artist, String album, int track, String source, boolean music) throws Exception {
        File copy = new File(mFolder, title + ".wav");
        Files.copy(new File("stubs/media", source).toPath(), copy.toPath());
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", artist);
        row.put("album", album);
        row.put("track", track);
        row.put("duration", 600000);
        row.put("_data", copy.getPath());
        row.put("mime_type", "audio/x-wav");
        row.put("is_music", music ? 1 : 0);
        mDb.insert("audio", null, row);
        return copy;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, track INTEGER,"
                + " duration INTEGER, _data TEXT, mime_type TEXT, is_music INTEGER)");
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        return mDb.query("audio", columns, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
