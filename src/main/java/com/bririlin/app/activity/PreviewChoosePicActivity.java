/*
 * onCreate reads the extras once and fills the screen, and onClick closes it, setting RESULT_OK
 * only for tv_choose.
 */
package com.bririlin.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bririlin.R;
import com.bumptech.glide.Glide;

/**
 * Shows one album item (key_path; a video when key_file_type is 0) and its pick number when
 * key_selected_position is 1 or more. Choose answers RESULT_OK.
 */
public class PreviewChoosePicActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_choose_pic);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tv_choose).setOnClickListener(this);
        String path = getIntent().getStringExtra("key_path");
        // A missing key_file_type defaults to 1, so only an explicit 0 plays the path as a video;
        // any other value loads it as a picture through Glide.
        if (getIntent().getIntExtra("key_file_type", 1) == 0) {
            VideoView videoView = findViewById(R.id.video_view);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            Glide.with(this).load(path).into((ImageView) findViewById(R.id.iv_picture));
        }
        // The default -1, and also 0, keep the number hidden.
        int position = getIntent().getIntExtra("key_selected_position", -1);
        if (position >= 1) {
            TextView positionTV = findViewById(R.id.tv_position);
            positionTV.setVisibility(View.VISIBLE);
            positionTV.setText(String.valueOf(position));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_choose) {
            setResult(RESULT_OK);
        }
        // Back finishes without setResult, so the caller receives the default RESULT_CANCELED.
        finish();
    }
}
