// Stand-in for the video editor behind action com.bririlin.videoediter (renderer and video upload
// not rebuilt): a plain activity that hands the chosen video on to PublishActivity as a ShortVideo
// note, with its local path as the video URL.
package com.bririlin.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bririlin.app.PublishActivity;
import com.bririlin.app.constans.MyConstants;

public class VideoEditerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra(MyConstants.NOTE_TYPE, MyConstants.NOTE_TYPE_SHORT_VIDEO);
        intent.putExtra(MyConstants.VIDEO_URL, getIntent().getStringExtra("key_video_editer_path"));
        startActivity(intent);
        finish();
    }
}
