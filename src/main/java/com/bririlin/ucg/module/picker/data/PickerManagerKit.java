/*
 * Loads device pictures and videos through one ContentResolver built from the application context,
 * held by a lazily created singleton. getAll runs two MediaStore queries, one for images as type 1
 * and one for videos as type 0, then merges and re-sorts them by date added, newest first. Each
 * query turns cursor rows into TCVideoFileInfo objects.
 */
package com.bririlin.ucg.module.picker.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the device's pictures and videos from MediaStore, newest first.
 */
public class PickerManagerKit {
    /**
     * query reads columns by index, so the order matters: 0 id, 1 path, 2 display name, 3 bucket
     * name, 4 date added.
     */
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED};
    private static PickerManagerKit sInstance;
    private final ContentResolver mResolver;

    private PickerManagerKit(Context context) {
        // Using the application context means the singleton does not keep the first caller's
        // Activity alive.
        mResolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized PickerManagerKit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PickerManagerKit(context);
        }
        return sInstance;
    }

    public ArrayList<TCVideoFileInfo> getAllPicture() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    /**
     * Pictures and videos merged, newest first.
     */
    public ArrayList<TCVideoFileInfo> getAll() {
        ArrayList<TCVideoFileInfo> list = getAllPicture();
        // The list from getAllPicture is a fresh one from query, so appending to it is local.
        list.addAll(query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 0));
        Collections.sort(list, new Comparator<TCVideoFileInfo>() {
            @Override
            public int compare(TCVideoFileInfo a, TCVideoFileInfo b) {
                // The arguments are reversed for descending order: 200 comes before 100.
                // Collections.sort is stable, so files added in the same second keep pictures
                // ahead of videos.
                return Long.compare(b.dateAdded, a.dateAdded);
            }
        });
        return list;
    }

    /**
     * A null cursor gives an empty list. Files without a directory get the dir name "".
     */
    private ArrayList<TCVideoFileInfo> query(Uri contentUri, int fileType) {
        ArrayList<TCVideoFileInfo> list = new ArrayList<>();
        // Each query is also sorted newest first, but getAll re-sorts the merged result anyway.
        Cursor cursor = mResolver.query(contentUri, COLUMNS, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                String dirName = cursor.getString(3);
                // The content URI is the table URI with the row id appended, for example
                // .../images/media/42.
                list.add(new TCVideoFileInfo(cursor.getString(1), ContentUris.withAppendedId(contentUri, cursor.getLong(0)),
                        cursor.getString(2), dirName == null ? "" : dirName, fileType, cursor.getLong(4)));
            }
        } finally {
            // The finally block closes the cursor even if building an entry throws.
            cursor.close();
        }
        return list;
    }
}
