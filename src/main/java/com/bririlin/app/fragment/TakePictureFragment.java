/*
 * Shows a video-record layout set up for taking pictures and ties its recorder to the fragment's
 * lifecycle. onCreateView inflates the layout and calls initAll. initAll fills fixed settings
 * through initData and copies them into the config returned by UGCKitRecordConfig.getInstance().
 * It hands that config to the record view, turns off long-press recording and switches the mode.
 * After that, onStart, onStop and onDestroy drive the view's start, stop and release, and screen
 * rotations are passed to it.
 */
package com.bririlin.app.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bririlin.R;
import com.bririlin.ucg.UGCKitVideoRecord;
import com.bririlin.ucg.module.record.UGCKitRecordConfig;

public class TakePictureFragment extends Fragment {

    private static final String TAG = "TakePictureFragment";

    /**
     * Found in the inflated layout during onCreateView, and null before that; the lifecycle
     * methods below call it with no null check, so they rely on the view having been created.
     */
    private UGCKitVideoRecord mUGCKitVideoRecord;
    /**
     * These settings are written only by initData and read only by initAll, which copies each one
     * into the record config.
     */
    private int mMinDuration;
    private int mMaxDuration;
    private int mAspectRatio;
    private int mRecommendQuality;
    private int mResolution;
    private int mVideoBitrate;
    private int mFps;
    private int mGop;
    private int mOrientation;
    private boolean mTouchFocus;
    private boolean mNeedEdit;

    private View rootView;
    public TakePictureFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // A null parent means layout params on the layout's root are not resolved against the
          // container; with attachToRoot false, the fragment manager adds the returned view
          // itself.
          rootView = inflater.inflate(R.layout.ugcrecord_activity_video_record,null,false);
          initAll();
          return rootView;
    }

    private void initAll(){
        // Must come first, because the config fields below are copied from the values initData
        // sets.
        initData();

        //UGCKitVideoRecord
        mUGCKitVideoRecord =rootView.findViewById(R.id.video_record_layout);
        // The config object is changed in place and then passed to setConfig, so its fields keep
        // these values after this method returns.
        UGCKitRecordConfig recordConfig = UGCKitRecordConfig.getInstance();
        recordConfig.mMinDuration = mMinDuration;
        recordConfig.mMaxDuration = mMaxDuration;
        recordConfig.mAspectRatio = mAspectRatio;
        recordConfig.mQuality = mRecommendQuality;
        recordConfig.mVideoBitrate = mVideoBitrate;
        recordConfig.mResolution = mResolution;
        recordConfig.mFPS = mFps;
        recordConfig.mGOP = mGop;
        recordConfig.mHomeOrientation = mOrientation;
        recordConfig.mTouchFocus = mTouchFocus;
        recordConfig.mIsNeedEdit = mNeedEdit;
        //拍照模式
        recordConfig.mRecordMode = 1;
        mUGCKitVideoRecord.setConfig(recordConfig);
        mUGCKitVideoRecord.disableLongPressRecord();
        //切换到拍照
        mUGCKitVideoRecord.switchRecordMode(8);
    }

    private void initData() {
        //录制片段的时长下限和上限，单位 毫秒
        mMinDuration = 3000;
        // Limits are in milliseconds: 3000 is 3 s, and 60 * 1000 = 60000 is 60 s.
        mMaxDuration = 60 * 1000;

        //画面比例
        mAspectRatio = 0;

        //录制质量
        mRecommendQuality = -1;

        //录制分辨率
        mResolution = 1;

        //建议码率
        mVideoBitrate = 6500;

        //录制帧率
        mFps = 30;

        //关键帧间隔
        mGop = 3;

        //手机方向
        mOrientation = 1;

        //点击聚焦
        mTouchFocus = true;

        //录制结束后进入编辑
        mNeedEdit = true;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the host activity handles configuration changes itself;
        // otherwise the activity and this fragment are rebuilt.
        mUGCKitVideoRecord.screenOrientationChange();
    }

    @Override
    public void onStart() {
        Log.d(TAG,"onStart");
        super.onStart();
        // Paired with stop in onStop, so the recorder runs only while the fragment is started.
        mUGCKitVideoRecord.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mUGCKitVideoRecord.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onStop has already stopped the recorder; the view is not used again
        // afterwards.
        mUGCKitVideoRecord.release();
    }

}
