/*
 * Robolectric tests of the album opened by publishNote, over a gallery of pictures and videos in
 * two directories. They check the type filters and directory choice, the order of picks through
 * preview and import, the refusals for an empty import and mixed types, loading after a late
 * storage grant, and the picture tab's record view. Each test builds its own FlutterSide, and
 * tearDown closes it.
 */
package com.bririlin.app;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.FlutterSide;
import com.bririlin.R;
import com.bririlin.app.activity.PreviewChoosePicActivity;
import com.bririlin.app.preview.PreviewPictureActivity;
import com.bririlin.editer.VideoEditerActivity;
import com.bririlin.editer.common.TCVideoEditerListAdapter;
import com.bririlin.ucg.UGCKitVideoRecord;
import com.bririlin.ucg.module.record.UGCKitRecordConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * A fresh FlutterSide per test means a fresh preference set, server and list of answers.
     */
    private final FlutterSide flutter = new FlutterSide();
    private ActivityController<ChooseMediaActivity> controller;
    private List<String> paths;

    /**
     * close ends every screen the test opened, so none stays registered on EventBus for the next
     * test.
     */
    @After
    public void tearDown() {
        flutter.close();
    }

    /** Opens what Flutter's publishNote opens, over a gallery of pictures and videos in two directories. */
    private ChooseMediaActivity album(boolean grant) throws Exception {
        paths = Gallery.install(grant, "Camera/a.jpg", "Camera/v.mp4", "Camera/b.jpg", "Shots/s.png");
        flutter.call("publishNote");
        // The album is started with the exact intent publishNote sent.
        controller = flutter.start(ChooseMediaActivity.class, flutter.startedActivity());
        return controller.get();
    }

    /**
     * Each file name is followed by a space, hence the trailing space in every expected string.
     */
    private static String shown(RecyclerView grid) {
        String names = "";
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names += ((TCVideoEditerListAdapter) grid.getAdapter()).getDataByPosition(i).getFileName() + " ";
        }
        return names;
    }


    @Test
    public void theAlbumListsPicturesAndVideosAndFiltersAndDirectoriesNarrowIt() throws Exception {
        ChooseMediaActivity media = album(true);
        RecyclerView grid = Gallery.grid(media, 4);
        assertEquals("a.jpg v.mp4 b.jpg s.png ", shown(grid));
        media.findViewById(R.id.tv_video).performClick();
        // The video filter leaves only the one video.
        assertEquals("v.mp4 ", shown(grid));
        media.findViewById(R.id.tv_picture).performClick();
        assertEquals("a.jpg b.jpg s.png ", shown(grid));
        // Tapping the directory title opens the directory list. Item 1 is the Camera directory, as
        // the title check below shows.
        media.findViewById(R.id.tv_dir_name).performClick();
        Gallery.item(media.findViewById(R.id.recycler_view_dir), 1).performClick();
        assertEquals("Camera", ((TextView) media.findViewById(R.id.tv_dir_name)).getText().toString());
        // The directory and the picture filter combine, so Camera's pictures remain and Shots'
        // s.png drops out.
        assertEquals("a.jpg b.jpg ", shown(grid));
        media.findViewById(R.id.tv_all).performClick();
        // Clearing the type filter keeps the directory, so all three Camera files show.
        assertEquals("a.jpg v.mp4 b.jpg ", shown(grid));
    }

    @Test
    public void picturesPreviewedAndPickedInTheAlbumArriveInPublishActivity() throws Exception {
        ChooseMediaActivity media = album(true);
        RecyclerView grid = Gallery.grid(media, 4);
        // Tapping the picture, not the mark, opens the preview for item 2, which is b.jpg, and
        // expects a result.
        Gallery.item(grid, 2).findViewById(R.id.iv_pic).performClick();
        Intent preview = shadowOf(media).getNextStartedActivityForResult().intent;
        assertEquals(paths.get(2), preview.getStringExtra("key_path"));
        PreviewChoosePicActivity previewActivity = flutter.open(PreviewChoosePicActivity.class, preview);
        previewActivity.findViewById(R.id.tv_choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(previewActivity).getResultCode());
        // Feeding RESULT_OK back makes the album pick b.jpg, so it is the first pick.
        shadowOf(media).receiveResult(preview, Activity.RESULT_OK, null);
        // a.jpg is picked second. The expected file_list below is b.jpg then a.jpg, which shows
        // pick order, not grid order.
        Gallery.pick(grid, 0);

        media.findViewById(R.id.btn_full_import).performClick();
        // Import goes through PreviewPictureActivity, whose confirm starts PublishActivity because
        // a note type is present.
        PreviewPictureActivity pictures = flutter.open(PreviewPictureActivity.class, shadowOf(media).getNextStartedActivity());
        pictures.findViewById(R.id.bt_confirm).performClick();
        Intent publish = shadowOf(pictures).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("Picture", publish.getStringExtra("note_type"));
        assertEquals(List.of(paths.get(2), paths.get(0)), publish.getStringArrayListExtra("file_list"));
    }

    @Test
    public void aVideoGoesThroughTheEditorToPublishAsAShortVideoNote() throws Exception {
        ChooseMediaActivity media = album(true);
        // Item 1 is v.mp4, so the only pick is a video.
        Gallery.pick(Gallery.grid(media, 4), 1);
        media.findViewById(R.id.btn_full_import).performClick();
        // The editor is reached through an implicit intent, resolved by its action to
        // VideoEditerActivity.
        Intent edit = shadowOf(media).getNextStartedActivity();
        assertEquals("com.bririlin.videoediter", edit.getAction());
        assertEquals(VideoEditerActivity.class.getName(),
                flutter.app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        Intent publish = shadowOf(flutter.open(VideoEditerActivity.class, edit)).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("ShortVideo", publish.getStringExtra("note_type"));
        // The video note carries the file path under video_url rather than a file list.
        assertEquals(paths.get(1), publish.getStringExtra("video_url"));
    }

    @Test
    public void importRefusesNothingPickedAndPicksStayOneFileType() throws Exception {
        ChooseMediaActivity media = album(true);
        RecyclerView grid = Gallery.grid(media, 4);
        media.findViewById(R.id.btn_full_import).performClick();
        assertEquals("请选择至少一张图片或视频", ShadowToast.getTextOfLatestToast());
        // With no picks, import shows a toast and starts no screen.
        assertNull(shadowOf(media).getNextStartedActivity());

        Gallery.pick(grid, 0);
        // Picking the video after a picture is refused by the adapter's type check, so only a.jpg
        // stays picked.
        Gallery.pick(grid, 1);
        assertEquals("不能同时选择图片和视频", ShadowToast.getTextOfLatestToast());
        media.findViewById(R.id.btn_full_import).performClick();
        assertEquals(List.of(paths.get(0)), shadowOf(media).getNextStartedActivity().getStringArrayListExtra("file_list"));
    }

    @Test
    public void theAlbumLoadsOnceStoragePermissionIsGranted() throws Exception {
        ChooseMediaActivity media = album(false);
        String[] asked = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
        // The album asks for write and read storage together, in that order.
        assertArrayEquals(asked, shadowOf(media).getLastRequestedPermission().requestedPermissions);
        shadowOf(flutter.app).grantPermissions(asked);
        // Request code 1 with two zeros, which is PERMISSION_GRANTED, reports both permissions as
        // granted.
        media.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        // This checks the grid with the same count the granted tests use, after the late grant.
        Gallery.grid(media, 4);
    }

    @Test
    public void thePictureTabStartsTheRecordViewInPictureModeAndStopsItWithTheScreen() throws Exception {
        ChooseMediaActivity media = album(true);
        media.findViewById(R.id.tv_take_picture).performClick();
        // The main looper is idled so work posted by the tab switch runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        UGCKitVideoRecord record = media.findViewById(R.id.video_record_layout);
        // The record view must use the shared singleton config, with mRecordMode set to 1.
        assertSame(UGCKitRecordConfig.getInstance(), record.getConfig());
        assertEquals(1, record.getConfig().mRecordMode);
        assertEquals(8, record.getRecordMode());
        assertFalse(record.isLongPressRecordEnabled());
        assertEquals(UGCKitVideoRecord.STATE_STARTED, record.getState());
        // Pausing and stopping the album must stop the recorder, so a maintainer cannot leave it
        // running after the screen.
        controller.pause().stop();
        assertEquals(UGCKitVideoRecord.STATE_STOPPED, record.getState());
    }
}
