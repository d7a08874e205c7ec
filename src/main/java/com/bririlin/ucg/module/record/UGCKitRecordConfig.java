package com.bririlin.ucg.module.record;

/**
 * Recording settings shared by the record screens: one instance, public fields set by the caller
 * before it hands the config to the record view.
 */
public class UGCKitRecordConfig {

    private static UGCKitRecordConfig instance;

    /** Clip length bounds in milliseconds. */
    public int mMinDuration;
    public int mMaxDuration;
    public int mAspectRatio;
    public int mQuality;
    public int mVideoBitrate;
    public int mResolution;
    public int mFPS;
    public int mGOP;
    public int mHomeOrientation;
    /** 1: picture mode. */
    public int mRecordMode;
    public boolean mTouchFocus;
    public boolean mIsNeedEdit;

    private UGCKitRecordConfig() {
    }

    public static synchronized UGCKitRecordConfig getInstance() {
        if (instance == null) {
            instance = new UGCKitRecordConfig();
        }
        return instance;
    }
}
