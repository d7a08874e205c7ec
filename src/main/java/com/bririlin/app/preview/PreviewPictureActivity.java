/*
 * Screen that lists the picture paths passed in the intent, each loaded by Glide into a full-width
 * ImageView. The back button and the confirm button both end the screen. Confirm first either
 * starts the publish screen or posts the list, depending on whether a note type was passed.
 */
package com.bririlin.app.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bririlin.R;
import com.bririlin.app.PublishActivity;
import com.bririlin.app.constans.MyConstants;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Shows the chosen pictures. Confirm opens PublishActivity when a note type is given (a new note
 * from the album); otherwise it posts the paths on EventBus for the note screen that waits for them.
 */
public class PreviewPictureActivity extends AppCompatActivity implements View.OnClickListener {
    private ArrayList<String> fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
        // The same list object is later forwarded to PublishActivity or posted on EventBus.
        fileList = getIntent().getStringArrayListExtra(MyConstants.FILE_LIST);
        LinearLayout pictures = findViewById(R.id.ll_pictures);
        // Each path gets its own ImageView. With adjustViewBounds and a wrap_content height, each
        // picture's height follows its aspect ratio at full width.
        for (String path : fileList) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            pictures.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(this).load(path).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_confirm) {
            // The note type is read from the launching intent at click time, not stored in a
            // field.
            String noteType = getIntent().getStringExtra(MyConstants.NOTE_TYPE);
            if (noteType != null) {
                Intent intent = new Intent(this, PublishActivity.class);
                intent.putExtra(MyConstants.NOTE_TYPE, noteType);
                intent.putExtra(MyConstants.FILE_LIST, fileList);
                startActivity(intent);
            } else {
                // PublishActivity / EditNoteActivity.getPicPathList uploads them.
                EventBus.getDefault().post(fileList);
            }
        }
        // This runs for every click, so back and confirm both close the screen.
        finish();
    }
}
