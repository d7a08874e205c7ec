/*
 * Drives the goods chooser end to end: a picture note screen is opened as if Flutter had asked for
 * publishNote, the goods picker is started from it, paged and searched, two products are picked,
 * and the result is fed back to the note. The picker is then reopened to check that earlier picks
 * come back marked, and the note is published so the product links stored by the fake server can
 * be read under the note id Flutter received. chooseGoods captures the for-result intent from the
 * relation row, waitForNames advances the main looper and polls for a row count, and selected
 * turns a result intent into product ids.
 */
package com.bririlin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.FlutterSide;
import com.bririlin.R;
import com.bririlin.app.choose.ChooseGoodsActivity;
import com.bririlin.app.model.GoodsProduct;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChooseGoodsTest {
    /**
     * Supplies the picture file the note is opened with, so the note has one real path in
     * file_list; the file is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test instance per test method, so each test gets its own FlutterSide,
     * closed again in tearDown.
     */
    private final FlutterSide flutter = new FlutterSide();

    @After
    public void tearDown() {
        flutter.close();
    }

    @Test
    public void chosenGoodsAreShownAndLinkedToThePublishedNote() throws Exception {
        File pic = tmp.newFile("a.jpg");
        // A pending publishNote call gives the later publish a Flutter caller to answer;
        // startedActivity consumes the activity that call started, so the note screen is opened
        // explicitly below.
        flutter.call("publishNote");
        flutter.startedActivity();
        PublishActivity note = flutter.open(PublishActivity.class, new Intent(flutter.app, PublishActivity.class)
                .putExtra("note_type", "Picture").putStringArrayListExtra("file_list", new ArrayList<>(List.of(pic.getPath()))));

        // The request intent is kept because receiveResult must be given the same intent the note
        // started for its result.
        Intent request = chooseGoods(note);
        ChooseGoodsActivity goods = flutter.open(ChooseGoodsActivity.class, request);
        // The first page shows 10 products and loading more adds 5, reaching 15.
        waitForNames(goods, 10);
        ((SmartRefreshLayout) goods.findViewById(R.id.refreshLayout)).autoLoadMore();
        waitForNames(goods, 15);
        ((EditText) goods.findViewById(R.id.search)).setText("没有这种货");
        // A search text matching no product must empty the list, which shows the search filters
        // rather than only highlighting.
        waitForNames(goods, 0);
        ((EditText) goods.findViewById(R.id.search)).setText("杯");
        assertEquals(Arrays.asList("手冲咖啡滤杯", "陶瓷马克杯", "保温咖啡杯"), waitForNames(goods, 3));
        RecyclerView list = goods.findViewById(R.id.recyclerView);
        // Row 1 is tapped before row 0, and the result below lists P005 before P001, so ids follow
        // tap order, not list order.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        goods.findViewById(R.id.bt_confirm).performClick();
        Intent result = shadowOf(goods).getResultIntent();
        assertEquals(Arrays.asList("P005", "P001"), selected(result));

        shadowOf(note).receiveResult(request, Activity.RESULT_OK, result);
        // The note joins the chosen names in tap order, each followed by a space, which is why the
        // text ends with a trailing space.
        assertEquals("陶瓷马克杯 手冲咖啡滤杯 ", ((TextView) note.findViewById(R.id.tv_goods)).getText().toString());

        ChooseGoodsActivity again = flutter.open(ChooseGoodsActivity.class, chooseGoods(note));
        List<String> marked = new ArrayList<>();
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        waitForNames(again, 10);
        // Rows are checked in list order here, so the marked names come out in list order even
        // though they were picked the other way round.
        for (int i = 0; i < list2.getChildCount(); i++) {
            if (list2.getChildAt(i).findViewById(R.id.tv_selected).getVisibility() == View.VISIBLE) {
                marked.add(((TextView) list2.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("手冲咖啡滤杯", "陶瓷马克杯"), marked);
        again.findViewById(R.id.bt_confirm).performClick();
        // Confirming without any change still returns the ids in the original pick order, so the
        // reopened picker keeps that order.
        assertEquals(Arrays.asList("P005", "P001"), selected(shadowOf(again).getResultIntent()));

        note.findViewById(R.id.bt_publish).performClick();
        // Publishing is asynchronous; the test waits for the single answer to the pending
        // publishNote call before reading its noteId.
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);
        String noteId = (String) ((Map<?, ?>) flutter.answers.get(0)).get("noteId");
        assertEquals(Arrays.asList("P005", "P001"), flutter.server.links(noteId));
    }

    /**
     * Tapping the relation row starts the picker for a result; the returned intent both opens
     * ChooseGoodsActivity and later matches the result to this request.
     */
    private Intent chooseGoods(Activity note) {
        note.findViewById(R.id.ll_relation_goods).performClick();
        return shadowOf(note).getNextStartedActivityForResult().intent;
    }


    /**
     * Lets the refresh layout run its animation, waits for the list to hold count products and
     * returns the names of the rows shown.
     */
    private static List<String> waitForNames(Activity goods, int count) {
        RecyclerView list = goods.findViewById(R.id.recyclerView);
        // The first idle lets the search or paging work and the refresh animation run before
        // polling the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FlutterSide.waitFor(() -> list.getAdapter().getItemCount() == count);
        // The second idle lets the list lay out and bind its child views, since names are read
        // from attached children rather than from the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static List<String> selected(Intent result) {
        List<String> ids = new ArrayList<>();
        // Reads the chosen products from the key_selected_goods extra and keeps only their ids, in
        // the list's order.
        for (GoodsProduct p : result.<GoodsProduct>getParcelableArrayListExtra("key_selected_goods")) {
            ids.add(p.getProductId());
        }
        return ids;
    }
}
