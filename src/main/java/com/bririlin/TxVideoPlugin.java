/*
 * Calls from Flutter land in onMethodCall. It stores the call's Result in the static mainResult
 * and then either starts ChooseMediaActivity, EditNoteActivity or ChoosePicActivity with the
 * call's arguments as extras, or runs a PoiSearchModel search; no handled case answers the Result
 * itself. onAttachedToEngine must run first, because it sets the context and channel that the
 * other methods use.
 */
package com.bririlin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.bririlin.app.ChooseMediaActivity;
import com.bririlin.app.EditNoteActivity;
import com.bririlin.app.choose.ChoosePicActivity;
import com.bririlin.app.model.PoiSearchModel;
import com.bririlin.ucg.utils.ToastUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plug-in's start: Flutter attaches it and calls it on channel "tx_video_plugin". Each call
 * opens its screen or runs its search; the pending Result waits in mainResult for the screen that
 * answers it.
 */
public class TxVideoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Static and shared: each handled call overwrites it, so a call that arrives before the
     * previous one is answered replaces that pending Result.
     */
    public static MethodChannel.Result mainResult;
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // ToastUtil gets the application context before any screen or search can start.
        ToastUtil.init(context);
        channel = new MethodChannel(binding.getBinaryMessenger(), "tx_video_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared; context and mainResult keep their values.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "publishNote":
                mainResult = result;
                startActivity(new Intent(context, ChooseMediaActivity.class));
                break;
            case "editNote":
                mainResult = result;
                startActivity(new Intent(context, EditNoteActivity.class)
                        .putExtra(EditNoteActivity.KEY_NOTE_ID, (String) call.argument("noteId")));
                break;
            case "choosePic":
                mainResult = result;
                startActivity(new Intent(context, ChoosePicActivity.class)
                        .putExtra(ChoosePicActivity.KEY_ASPECT_RATIO, (String) call.argument("aspectRatio")));
                break;
            case "searchPoi":
                mainResult = result;
                // pageSize and pageNum are cast to Integer, so any other numeric type throws a
                // ClassCastException here.
                new PoiSearchModel(context).searchPoiList(call.argument("keyWord"), call.argument("cityName"),
                        (Integer) call.argument("pageSize"), (Integer) call.argument("pageNum"));
                break;
            default:
                // Unknown methods are answered at once and leave mainResult unchanged.
                result.notImplemented();
        }
    }

    /** The application context starts the screens, so they open in a new task. */
    private void startActivity(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
