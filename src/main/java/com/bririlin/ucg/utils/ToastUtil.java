/*
 * Shows short toasts through a stored application context, posting to the main looper when called
 * from another thread. init must run before any toast.
 */
package com.bririlin.ucg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts from any thread, shown with the application context handed to init.
 */
public class ToastUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void toastShortMessage(final String message) {
        // Toasts must be created on a looper thread. Off the main thread, the toast is posted
        // there instead of being shown directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
