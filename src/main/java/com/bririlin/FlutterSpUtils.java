package com.bririlin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Reads what the Flutter app saved with its shared_preferences plug-in (file
 * "FlutterSharedPreferences", keys prefixed "flutter.").
 */
public class FlutterSpUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return preferences(context).getString("flutter.token", "");
    }

    public static String getUID(Context context) {
        return preferences(context).getString("flutter.uid", "");
    }

    /**
     * The "flutter.server" setting (e.g. http://127.0.0.1:8080), when present, takes the place of
     * the fixed URL's scheme and host; absent, the URL stays as written.
     */
    public static String url(Context context, String fixedUrl) {
        String server = preferences(context).getString("flutter.server", "");
        return TextUtils.isEmpty(server) ? fixedUrl : fixedUrl.replaceFirst("^https?://[^/]+", server);
    }
}
