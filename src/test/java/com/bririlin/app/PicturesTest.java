/*
 * Covers the picture choosers backed by the Gallery test provider: adding pictures to a note
 * through ChoosePictureActivity and PreviewPictureActivity, the chooser's limit derived from how
 * many pictures the note already has, and ChoosePicActivity's crop flow for Flutter's choosePic.
 * Gallery.install writes the files and registers the media provider before any screen queries it;
 * Gallery.grid waits for the expected item count, and Gallery.item lays a list out so view holders
 * exist. cropChooser opens the crop chooser from a Flutter call and taps its last picture.
 */
package com.bririlin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.FlutterSide;
import com.bririlin.R;
import com.bririlin.app.choose.ChoosePicActivity;
import com.bririlin.app.choose.ChoosePictureActivity;
import com.bririlin.app.preview.PreviewPictureActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private final FlutterSide flutter = new FlutterSide();

    @After
    public void tearDown() {
        flutter.close();
    }

    @Test
    public void picturesAddedFromTheAddSlotAreUploadedIntoTheNote() throws Exception {
        // Four files with one video, so the image grid holds 3; paths follow argument order, while
        // the grid shows newest first: a.jpg, b.jpg, c.png.
        List<String> paths = Gallery.install(true, "Camera/a.jpg", "Movies/m.mp4", "Camera/b.jpg", "Shots/c.png");
        PublishActivity publish = flutter.open(PublishActivity.class, new Intent(flutter.app, PublishActivity.class).putExtra("note_type", "Picture"));
        // A new picture note has only the add slot at cell 0, and tapping it starts the chooser.
        Gallery.item(publish.findViewById(R.id.recycler_view), 0).performClick();
        Intent intent = shadowOf(publish).getNextStartedActivity();
        // The note has no pictures yet, so it passes a selected count of 0.
        assertEquals(0, intent.getIntExtra("selected_count", -1));
        ChoosePictureActivity choose = flutter.open(ChoosePictureActivity.class, intent);
        RecyclerView grid = Gallery.grid(choose, 3);
        // The folder list shows an all-pictures entry with 3 and each image folder with its count;
        // Movies is absent because it holds only a video.
        choose.findViewById(R.id.tv_dir_name).performClick();
        RecyclerView dirs = choose.findViewById(R.id.recycler_view_dir);
        String names = "";
        for (int i = 0; i < dirs.getAdapter().getItemCount(); i++) {
            names += ((TextView) Gallery.item(dirs, i).findViewById(R.id.tv_name)).getText() + ""
                    + ((TextView) Gallery.item(dirs, i).findViewById(R.id.tv_count)).getText() + " ";
        }
        assertEquals("全部3 Camera2 Shots1 ", names);

        // Cell 1 is b.jpg (paths index 2) and cell 0 is a.jpg (paths index 0); the preview
        // receives them in that pick order.
        Gallery.pick(grid, 1);
        Gallery.pick(grid, 0);
        choose.findViewById(R.id.btn_full_import).performClick();
        Intent preview = shadowOf(choose).getNextStartedActivity();
        assertEquals(List.of(paths.get(2), paths.get(0)), preview.getStringArrayListExtra("file_list"));
        flutter.open(PreviewPictureActivity.class, preview)
                .findViewById(R.id.bt_confirm).performClick();

        // picUrls is read reflectively because the publish screen offers no other view of its
        // list.
        Field field = PublishActivity.class.getDeclaredField("picUrls");
        field.setAccessible(true);
        List<String> urls = (List<String>) field.get(publish);
        // Two uploads plus the trailing empty add-slot entry make 3.
        FlutterSide.waitFor(() -> urls.size() == 3);
        assertEquals("", urls.get(2));
        List<String> uploaded = new ArrayList<>();
        // Each uploaded URL points at the fake server's resources, and its last path segment is
        // the uploaded file's name; names are sorted since upload order is not asserted.
        for (String url : urls.subList(0, 2)) {
            assertTrue(url, url.startsWith(flutter.server.url() + "/res/"));
            uploaded.add(url.substring(url.lastIndexOf('/') + 1));
        }
        Collections.sort(uploaded);
        assertEquals(List.of("a.jpg", "b.jpg"), uploaded);
    }

    @Test
    public void thePickerRefusesPicturesPastNineLessTheNotesCount() throws Exception {
        List<String> paths = Gallery.install(true, "Camera/a.jpg", "Camera/b.jpg", "Camera/c.jpg");
        // With 7 already on the note, the test expects room for 2 more of 9, so the third pick is
        // refused with a toast.
        ActivityController<ChoosePictureActivity> screen = flutter.start(ChoosePictureActivity.class,
                new Intent(flutter.app, ChoosePictureActivity.class).putExtra("selected_count", 7));
        ChoosePictureActivity choose = screen.get();
        RecyclerView grid = Gallery.grid(choose, 3);
        for (int i = 0; i < 3; i++) {
            Gallery.pick(grid, i);
        }
        assertEquals("最多只能选2个", ShadowToast.getTextOfLatestToast());
        choose.findViewById(R.id.btn_full_import).performClick();
        // Only the first two picks reach the preview.
        assertEquals(paths.subList(0, 2), shadowOf(choose).getNextStartedActivity().getStringArrayListExtra("file_list"));

        // The chooser's loader thread is read before destroy so the test can check it ends; join
        // waits up to 10 seconds.
        HandlerThread loader = ReflectionHelpers.getField(choose, "mHandlerThread");
        screen.pause().stop().destroy();
        loader.join(10000);
        assertFalse(loader.isAlive());
    }

    /** Opens the picture chooser the way Flutter's choosePic does and waits for the n pictures. */
    private ChoosePicActivity cropChooser(int n, Object... ratio) {
        // The ratio arrives as key and value arguments for the Flutter call; with none given the
        // call carries no ratio.
        flutter.call("choosePic", ratio);
        ChoosePicActivity activity = flutter.open(ChoosePicActivity.class, flutter.startedActivity());
        // The last of the n grid cells is tapped.
        Gallery.item(Gallery.grid(activity, n), n - 1).performClick();
        return activity;
    }

    @Test
    public void aTappedPictureIsCroppedAtTheRatioAndItsPathReachesFlutter() throws Exception {
        List<String> paths = Gallery.install(true, "Camera/a.jpg", "Camera/b.jpg");
        ChoosePicActivity activity = cropChooser(2, "aspectRatio", "16:9");
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The grid shows a.jpg then b.jpg, so the last cell, index 1, is b.jpg, paths index 1.
        assertEquals(paths.get(1), ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        AspectRatio ratio = (AspectRatio) crop.intent.getParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
        assertEquals(16f, ratio.getAspectRatioX(), 0);
        assertEquals(9f, ratio.getAspectRatioY(), 0);
        // The default true is passed so a false result proves free-style cropping was turned off.
        assertFalse(crop.intent.getBooleanExtra(UCrop.Options.EXTRA_FREE_STYLE_CROP, true));

        // Delivering the crop result sends the output path to Flutter as its only answer and
        // finishes the chooser.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(List.of(output.getPath()), flutter.answers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutARatioATapStartsNothing() throws Exception {
        Gallery.install(true, "Camera/a.jpg");
        // Without a ratio, tapping a picture starts no crop and nothing is answered.
        assertNull(shadowOf(cropChooser(1)).getNextStartedActivity());
        assertTrue(flutter.answers.isEmpty());
    }
}
