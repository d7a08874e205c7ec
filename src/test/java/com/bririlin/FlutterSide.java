package com.bririlin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bririlin.stub.NoteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Flutter app's part in tests: starts the note-server stand-in, saves the token, uid and
 * server setting as the app would, attaches TxVideoPlugin and keeps every answer it gets back. The
 * screens a test opens through it, unless the test ended them, are ended by close(), so none stays
 * registered on EventBus.
 */
public class FlutterSide implements MethodChannel.Result {
    public final Application app = RuntimeEnvironment.getApplication();
    public final NoteServer server = NoteServer.start();
    public final List<Object> answers = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> channels = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public FlutterSide() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.token", "token-1")
                .putString("flutter.uid", "uid-1").putString("flutter.server", server.url()).commit();
        new TxVideoPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, channels::put));
    }

    /** Calls the plug-in as Flutter does; arguments alternate names and values. */
    public void call(String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        channels.get("tx_video_plugin").onMethodCall(new MethodCall(method, arguments), this);
    }

    /** The screen the last call opened (null when none). */
    public Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens a screen with the intent the program sends it. */
    public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** Runs the main looper until the condition holds, giving OkHttp's threads time to answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    public void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.stop();
    }

    @Override
    public void success(Object result) {
        answers.add(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answers.add("error " + errorCode);
    }

    @Override
    public void notImplemented() {
        answers.add("notImplemented");
    }
}
