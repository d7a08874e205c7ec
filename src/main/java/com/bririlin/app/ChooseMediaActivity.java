/*
 * onCreate adds AlbumFragment to fl_container and marks the album tab as selected. onClick then
 * switches tabs by hiding one fragment and showing or adding the other, so each fragment keeps its
 * state once created. Activity and permission results are passed only to albumFragment, never to
 * takePictureFragment.
 */
package com.bririlin.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bririlin.R;
import com.bririlin.app.fragment.AlbumFragment;
import com.bririlin.app.fragment.TakePictureFragment;

/**
 * Starts a new note: tabs 相册 (AlbumFragment, shown first) and 拍照 (TakePictureFragment, added on
 * its first use). AlbumFragment starts activities and asks permissions through this activity, so
 * their results are passed on to it.
 */
public class ChooseMediaActivity extends AppCompatActivity implements View.OnClickListener {
    private AlbumFragment albumFragment;
    private TakePictureFragment takePictureFragment;
    private TextView mAlbumTV;
    private TextView mTakePictureTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_media);
        mAlbumTV = findViewById(R.id.tv_album);
        mTakePictureTV = findViewById(R.id.tv_take_picture);
        mAlbumTV.setOnClickListener(this);
        mTakePictureTV.setOnClickListener(this);
        // The selected tab starts in step with the fragment added just below.
        mAlbumTV.setSelected(true);
        albumFragment = new AlbumFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fl_container, albumFragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on tv_album counts as the take-picture tab.
        boolean album = v.getId() == R.id.tv_album;
        mAlbumTV.setSelected(album);
        mTakePictureTV.setSelected(!album);
        if (album) {
            // While no take-picture fragment exists, the album fragment has never been hidden, so
            // there is nothing to change.
            if (takePictureFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(takePictureFragment).show(albumFragment).commit();
            }
        } else if (takePictureFragment == null) {
            // Created on the first tap of 拍照 and reused after that.
            takePictureFragment = new TakePictureFragment();
            getSupportFragmentManager().beginTransaction().hide(albumFragment).add(R.id.fl_container, takePictureFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(albumFragment).show(takePictureFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on onCreate having run, since that is where albumFragment is set.
        albumFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        albumFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
