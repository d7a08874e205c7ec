/*
 * Exercises the note publish and edit screens against the FlutterSide fake: publishing pictures, a
 * refused or unreachable publish, a short-video publish, editing a note stored on the fake server,
 * and reordering and deleting pictures in the grid. publishScreen writes temp files whose bytes
 * are their own names, registers a pending publishNote call and opens PublishActivity with those
 * paths, so an uploaded file can be identified by reading its content back from the server.
 * Assertions go through the screen's views, the answers collected by FlutterSide and the notes and
 * request counts held by its server. The private helpers wait for the grid, drive touches and read
 * or set view text.
 */
package com.bririlin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.FlutterSide;
import com.bririlin.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new FlutterSide per test instance, so each test starts with empty answers and a fresh
     * server; tearDown closes it.
     */
    private final FlutterSide flutter = new FlutterSide();

    @After
    public void tearDown() {
        flutter.close();
    }

    @Test
    public void publishUploadsPicturesAndSendsTheNoteToFlutter() throws Exception {
        PublishActivity a = publishScreen("a.jpg", "b.jpg");
        // Two pictures plus one trailing add slot give 3 cells, and only the last one shows the
        // add mark.
        RecyclerView grid = waitForGrid(a, 3);
        assertEquals(Arrays.asList(false, false, true), addSlots(grid));
        type(a, R.id.et_title, "春日野餐");
        // After the four-character title is typed, the title counter reads 16.
        assertEquals("16", text(a, R.id.tv_hint_count_title));
        type(a, R.id.et_content, "草地上");
        a.findViewById(R.id.bt_publish).performClick();
        // The publish runs off the main thread; the test polls until the pending publishNote call
        // has been answered once.
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);

        Map<?, ?> answer = (Map<?, ?>) flutter.answers.get(0);
        assertEquals("Picture", answer.get("type"));
        JsonObject note = flutter.server.note((String) answer.get("noteId"));
        assertEquals("春日野餐", note.get("noteTitle").getAsString());
        assertEquals("草地上", note.get("noteContent").getAsString());
        List<String> names = new ArrayList<>();
        // Each stored pic URL carries a ratio query; stripping it and fetching the URL from the
        // fake server returns the uploaded bytes, which are the file's own name.
        for (int i = 0; i < 2; i++) {
            String pic = note.getAsJsonArray("pics").get(i).getAsString();
            assertTrue(pic, pic.endsWith(".jpg?ratio=1.77777"));
            String url = pic.substring(0, pic.indexOf('?'));
            names.add(new String(new URL(url).openStream().readAllBytes()));
        }
        // Names are sorted because the order in which the two uploads land is not asserted.
        names.sort(null);
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names);
        // Exactly two pics are stored, so the empty add-slot entry is never sent.
        assertEquals(2, note.getAsJsonArray("pics").size());
        // A successful publish finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRefusedPublishShowsFailureAndKeepsTheScreen() throws Exception {
        // An empty stored token is written before the screen opens so the server refuses the
        // publish.
        flutter.app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.token", "").commit();
        PublishActivity a = publishScreen("a.jpg");
        waitForGrid(a, 2);
        a.findViewById(R.id.bt_publish).performClick();
        FlutterSide.waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        // Nor does a publish that can't reach the server.
        int shown = ShadowToast.shownToastCount();
        // With the server stopped, the second publish fails on the network instead of being
        // refused.
        flutter.server.stop();
        a.findViewById(R.id.bt_publish).performClick();
        FlutterSide.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("发布失败", ShadowToast.getTextOfLatestToast());
        // Neither failure closes the screen or answers the pending Flutter call.
        assertFalse(a.isFinishing());
        assertTrue(flutter.answers.isEmpty());
    }

    @Test
    public void shortVideoSendsTheCoverAsPicsAndTheVideo() {
        flutter.call("publishNote");
        flutter.startedActivity();
        // A short video is given its cover and video URLs directly, with no files to upload.
        Intent intent = new Intent(flutter.app, PublishActivity.class).putExtra("note_type", "ShortVideo")
                .putExtra("cover_url", "http://h/c.jpg?ratio=0.75").putExtra("video_url", "http://h/v.mp4");
        PublishActivity a = flutter.open(PublishActivity.class, intent);
        // The video note shows a single cell and no add slot.
        assertEquals(Arrays.asList(false), addSlots(waitForGrid(a, 1)));
        a.findViewById(R.id.bt_publish).performClick();
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);

        Map<?, ?> answer = (Map<?, ?>) flutter.answers.get(0);
        assertEquals("ShortVideo", answer.get("type"));
        JsonObject note = flutter.server.note((String) answer.get("noteId"));
        // The cover goes into pics unchanged, keeping its own ratio of 0.75, while the video URL
        // has a ratio query appended.
        assertEquals("[\"http://h/c.jpg?ratio=0.75\"]", note.get("pics").toString());
        assertEquals("[\"http://h/v.mp4?ratio=1.77777\"]", note.get("shortVideos").toString());
    }

    @Test
    public void editFillsTheFormFromTheServerAndUpdatesTheNote() {
        // The stored note has one picture and a place, and is linked to three product ids.
        String pic = flutter.server.url() + "/res/p.jpg?ratio=1.77777";
        String id = flutter.server.storeNote("{noteType:'Picture',noteTitle:'旧',noteContent:'旧文',pics:['" + pic
                + "'],shortVideos:[],pos:{title:'西湖',latitude:30.2,longitude:120.1}}");
        flutter.server.link(id, "P001", "P005", "P404");
        // Without a loaded note, publishing sends nothing.
        flutter.open(EditNoteActivity.class, new Intent(flutter.app, EditNoteActivity.class))
                .findViewById(R.id.bt_publish).performClick();
        assertEquals("笔记未加载", ShadowToast.getTextOfLatestToast());
        flutter.call("editNote", "noteId", id);
        EditNoteActivity a = flutter.open(EditNoteActivity.class, flutter.startedActivity());
        // The form is filled asynchronously from getNoteDetail, so the title is polled before the
        // other fields are read.
        FlutterSide.waitFor(() -> "旧".equals(text(a, R.id.et_title)));
        assertEquals("旧文", text(a, R.id.et_content));
        assertEquals("西湖", text(a, R.id.tv_location));
        // Only two names appear for the three linked ids, while the update below keeps all three
        // links.
        assertEquals("手冲咖啡滤杯 陶瓷马克杯 ", text(a, R.id.tv_goods));
        // One loaded picture plus the add slot gives two cells.
        assertEquals(Arrays.asList(false, true), addSlots(waitForGrid(a, 2)));
        assertEquals(1, flutter.server.requestCount("/vgsapi/v1/note/getNoteDetail"));

        type(a, R.id.et_title, "新");
        a.findViewById(R.id.bt_publish).performClick();
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);
        // The answer to editNote holds exactly the note id and the type, nothing more.
        Map<String, Object> answer = new HashMap<>();
        answer.put("noteId", id);
        answer.put("type", "Picture");
        assertEquals(answer, flutter.answers.get(0));
        JsonObject note = flutter.server.note(id);
        assertEquals("新", note.get("noteTitle").getAsString());
        // Fields not touched in the form, the picture URL and the place, are sent back unchanged
        // in the single update request.
        assertEquals("[\"" + pic + "\"]", note.get("pics").toString());
        assertEquals("西湖", note.getAsJsonObject("pos").get("title").getAsString());
        assertEquals(Arrays.asList("P001", "P005", "P404"), flutter.server.links(id));
        assertEquals(1, flutter.server.requestCount("/vgsapi/v1/note/updateNote"));
    }

    @Test
    public void dragMovesPicturesButNotTheAddSlotAndDeleteKeepsOnePicture() throws Exception {
        PublishActivity a = publishScreen("a.jpg", "b.jpg");
        RecyclerView grid = waitForGrid(a, 3);
        // picUrls is the screen's own live list, so later asserts see each move and delete as it
        // happens; the add slot is its trailing empty string.
        List<String> urls = ReflectionHelpers.getField(a, "picUrls");
        String first = urls.get(0);
        String second = urls.get(1);
        drag(grid, 0, 1);
        // Dragging cell 0 onto cell 1 swaps the two pictures and leaves the add slot last.
        assertEquals(Arrays.asList(second, first, ""), urls);
        // Neither dragging the add slot nor dropping a picture on it moves the slot.
        drag(grid, 2, 0);
        assertEquals(Arrays.asList(second, first, ""), urls);
        // Dropping a picture on the add slot changes nothing either.
        drag(grid, 1, 2);
        assertEquals(Arrays.asList(second, first, ""), urls);
        assertEquals(Arrays.asList(false, false, true), addSlots(grid));

        // The first delete removes the picture at cell 0, leaving one picture and the add slot.
        deleteThroughDialog(a, grid, 0);
        assertEquals(Arrays.asList(first, ""), urls);
        // Deleting the last picture is refused with a toast, and the list stays the same.
        deleteThroughDialog(a, grid, 0);
        assertEquals(Arrays.asList(first, ""), urls);
        assertEquals("至少要有一张图片哦", ShadowToast.getTextOfLatestToast());
    }

    /** The note screen as PreviewPictureActivity opens it, with a Flutter publishNote call pending. */
    private PublishActivity publishScreen(String... names) throws Exception {
        // Each temp file's content is its own name, which lets the upload test identify files by
        // their bytes.
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File f = tmp.newFile(name);
            Files.write(f.toPath(), name.getBytes());
            paths.add(f.getPath());
        }
        // The pending publishNote call is what the publish later answers.
        flutter.call("publishNote");
        flutter.startedActivity();
        Intent intent = new Intent(flutter.app, PublishActivity.class).putExtra("note_type", "Picture")
                .putStringArrayListExtra("file_list", paths);
        return flutter.open(PublishActivity.class, intent);
    }


    private static RecyclerView waitForGrid(Activity a, int count) {
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        // Both the adapter count and the attached child count must match, so getChildAt indexes
        // used by the helpers are valid.
        FlutterSide.waitFor(() -> grid.getAdapter().getItemCount() == count && grid.getChildCount() == count);
        return grid;
    }

    /** For each cell, whether it shows the add slot. */
    private static List<Boolean> addSlots(RecyclerView grid) {
        List<Boolean> slots = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A cell counts as the add slot when its tv_add view is visible.
            slots.add(grid.getChildAt(i).findViewById(R.id.tv_add).getVisibility() == View.VISIBLE);
        }
        return slots;
    }

    private static void deleteThroughDialog(FragmentActivity a, RecyclerView grid, int position) {
        // Tapping a cell shows the dialog fragment tagged "control"; the idle lets the fragment
        // transaction commit so its view exists.
        grid.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("control");
        dialog.requireView().findViewById(R.id.tv_delete).performClick();
        // The second idle runs the deletion the dialog's delete tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a cell and moves the finger a little past another cell, then lifts it. */
    private static void drag(RecyclerView grid, int from, int to) {
        View a = grid.getChildAt(from);
        View b = grid.getChildAt(to);
        // The gesture starts at the centre of the source cell.
        float x = a.getX() + a.getWidth() / 2f;
        float y = a.getY() + a.getHeight() / 2f;
        // The offset reaches the target cell plus 10 px further in the direction of travel; with
        // cells at x 0 and 240 and width 240, x starts at 120 and dx is 250, ending 10 px past the
        // target centre at 360. signum is 0 along an axis with no movement, adding nothing there.
        float dx = b.getX() - a.getX() + Math.signum(b.getX() - a.getX()) * 10;
        float dy = b.getY() - a.getY() + Math.signum(b.getY() - a.getY()) * 10;
        // All events share one down time so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second of fake time lets the long press fire before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The move is split into four quarter steps, each followed by 50 ms of looper time.
        for (int i = 1; i <= 4; i++) {
            touch(grid, down, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(grid, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        // The final idle lets any settle animation finish before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View v, long down, int action, float x, float y) {
        // Builds a single-pointer event with no meta state and recycles it after dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
