/*
 * Robolectric tests that drive TxVideoPlugin through FlutterSide the way Flutter would. They check
 * which screen each method starts and what extras it carries, that searchPoi answers through the
 * Result without opening a screen, and that an unknown method answers notImplemented.
 */
package com.bririlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bririlin.app.ChooseMediaActivity;
import com.bririlin.app.EditNoteActivity;
import com.bririlin.app.choose.ChoosePicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TxVideoPluginTest {
    private final FlutterSide flutter = new FlutterSide();

    @After
    public void tearDown() {
        flutter.close();
    }

    @Test
    public void eachMethodOpensItsScreenOrRunsItsSearch() {
        flutter.call("publishNote");
        assertEquals(ChooseMediaActivity.class.getName(), flutter.startedActivity().getComponent().getClassName());
        // After publishNote, the plug-in keeps the Result it was called with, here the FlutterSide
        // itself.
        assertEquals(flutter, TxVideoPlugin.mainResult);

        flutter.call("editNote", "noteId", "note7");
        Intent edit = flutter.startedActivity();
        assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("note7", edit.getStringExtra(EditNoteActivity.KEY_NOTE_ID));

        flutter.call("choosePic", "aspectRatio", "16:9");
        Intent choose = flutter.startedActivity();
        assertEquals(ChoosePicActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("16:9", choose.getStringExtra(ChoosePicActivity.KEY_ASPECT_RATIO));

        // searchPoi is called with an empty keyword, page size 3 and page 1.
        flutter.call("searchPoi", "keyWord", "", "cityName", "杭州市", "pageSize", 3, "pageNum", 1);
        // The answer arrives asynchronously, so the test runs the looper until exactly one answer
        // is recorded.
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);
        Map<?, ?> answer = (Map<?, ?>) flutter.answers.get(0);
        assertEquals(0, answer.get("code"));
        // The returned list is expected to hold as many places as pageSize requested.
        assertEquals(3, ((List<?>) answer.get("list")).size());
        assertNull(flutter.startedActivity());
    }

    @Test
    public void anUnknownMethodAnswersNotImplemented() {
        // shareNote stands for any method name the plug-in does not handle. It records one answer
        // and starts nothing.
        flutter.call("shareNote");
        assertEquals(List.of("notImplemented"), flutter.answers);
        assertNull(flutter.startedActivity());
    }
}
