package com.bririlin.example;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bririlin.FlutterSide;
import com.bririlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Flutter app's part, under Robolectric: FlutterSide starts the note-server stand-in,
 * saves the token, uid and server setting, and attaches TxVideoPlugin. Then it searches places and
 * opens a stored note for editing. Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        FlutterSide flutter = new FlutterSide();

        flutter.call("searchPoi", "keyWord", "咖啡", "cityName", "上海市", "pageSize", 5, "pageNum", 1);
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);
        System.out.println("searchPoi answered: " + flutter.answers.get(0));

        String noteId = flutter.server.storeNote("{\"noteTitle\":\"周末的咖啡\",\"noteContent\":\"手冲很香\","
                + "\"noteType\":\"Picture\",\"pics\":[],\"shortVideos\":[]}");
        flutter.call("editNote", "noteId", noteId);
        Intent intent = flutter.startedActivity();
        Activity screen = Robolectric.buildActivity(screenClass(intent), intent).setup().get();
        EditText title = screen.findViewById(R.id.et_title);
        FlutterSide.waitFor(() -> title.length() > 0);
        System.out.println("editNote opened " + screen.getClass().getSimpleName() + " showing the title: " + title.getText());
        flutter.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
