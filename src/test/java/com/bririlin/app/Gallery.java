package com.bririlin.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.FlutterSide;
import com.bririlin.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the phone's gallery in tests: a MediaStore provider answering the images and video
 * URIs with files written to the app's cache.
 */
public class Gallery extends ContentProvider {
    private final List<Object[]> images = new ArrayList<>();
    private final List<Object[]> videos = new ArrayList<>();

    /**
     * Registers a gallery of files "dir/name", newest first (".mp4" ones are videos), grants the
     * storage permissions when asked, and returns the files' paths.
     */
    public static List<String> install(boolean grant, String... files) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Gallery gallery = new Gallery();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File file = new File(app.getCacheDir(), files[i]);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(files[i].getBytes());
            }
            paths.add(file.getPath());
            (files[i].endsWith(".mp4") ? gallery.videos : gallery.images).add(new Object[]{i + 1, file.getPath(),
                    file.getName(), file.getParentFile().getName(), 1000 - i});
        }
        ShadowContentResolver.registerProviderInternal("media", gallery);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return paths;
    }

    /** The activity's grid (recycler_view) once it shows n files. */
    public static RecyclerView grid(Activity activity, int n) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        FlutterSide.waitFor(() -> grid.getAdapter().getItemCount() == n);
        return grid;
    }

    /** The list's item view at the position, after laying the list out. */
    public static View item(RecyclerView list, int position) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the pick mark of the grid's item at the position. */
    public static void pick(RecyclerView grid, int position) {
        item(grid, position).findViewById(R.id.tv_mark).performClick();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_display_name",
                "bucket_display_name", "date_added"});
        for (Object[] row : uri.getPath().contains("/video/") ? videos : images) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
