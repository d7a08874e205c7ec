// Stand-in for the UGC kit's camera recorder view (camera device and renderer not rebuilt): a
// plain view with a placeholder that keeps the config, the record mode, whether long-press
// recording is on, and whether it was started, stopped or released, for tests to read back.
package com.bririlin.ucg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bririlin.R;
import com.bririlin.ucg.module.record.UGCKitRecordConfig;

public class UGCKitVideoRecord extends FrameLayout {

    public static final String STATE_NEW = "new";
    public static final String STATE_STARTED = "started";
    public static final String STATE_STOPPED = "stopped";
    public static final String STATE_RELEASED = "released";

    private UGCKitRecordConfig config;
    private int recordMode;
    private boolean longPressRecord = true;
    private String state = STATE_NEW;

    public UGCKitVideoRecord(Context context) {
        this(context, null);
    }

    public UGCKitVideoRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView preview = new TextView(context);
        preview.setText("相机预览");
        preview.setGravity(Gravity.CENTER);
        preview.setTextColor(ContextCompat.getColor(context, R.color.colorTextHint));
        preview.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setConfig(UGCKitRecordConfig config) {
        this.config = config;
    }

    public void disableLongPressRecord() {
        longPressRecord = false;
    }

    public void switchRecordMode(int mode) {
        recordMode = mode;
    }

    /** The placeholder has nothing to lay out again. */
    public void screenOrientationChange() {
    }

    public void start() {
        state = STATE_STARTED;
    }

    public void stop() {
        state = STATE_STOPPED;
    }

    public void release() {
        state = STATE_RELEASED;
    }

    public UGCKitRecordConfig getConfig() {
        return config;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public boolean isLongPressRecordEnabled() {
        return longPressRecord;
    }

    /** One of the STATE_ values. */
    public String getState() {
        return state;
    }
}
