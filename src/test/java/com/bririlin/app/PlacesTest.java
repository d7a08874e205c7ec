/*
 * Checks the place pickers against a device position fixed at LAT and LON and the places data
 * file: the full ChooseLocationActivity search with paging, the quick row of nearby places on the
 * note screen, and Flutter's searchPoi call. Expected results are computed independently by
 * nearest, which filters the same JSON resource by keyword and a 3000 m great-circle distance and
 * sorts by distance; the screens must match it. setUp grants coarse location and simulates a GPS
 * fix before each test, and idle advances the main looper two seconds of fake time so searches,
 * refresh animations and layout settle. titles binds every adapter row itself, so rows not on
 * screen are included.
 */
package com.bririlin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.bririlin.FlutterSide;
import com.bririlin.R;
import com.bririlin.app.choose.ChooseLocationActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 6-8: places near the device's position, from the places data file. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * The same position is simulated on the device and used by metres, so both sides measure from
     * one point.
     */
    private static final double LAT = 31.228, LON = 121.468;
    private final FlutterSide flutter = new FlutterSide();
    private final Application app = flutter.app;

    @Before
    public void setUp() {
        // Permission and a location fix are set before any screen opens, since the screens search
        // around the device's position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @After
    public void tearDown() {
        flutter.close();
    }

    @Test
    public void aChosenPlaceShowsOnTheNoteScreenAndNoLocationClearsIt() {
        // openNote idles so the note screen's own nearby search has finished before the test
        // continues.
        PublishActivity note = openNote();
        ShadowActivity.IntentForResult open = tapLocation(note);
        ChooseLocationActivity choose = flutter.open(ChooseLocationActivity.class, open.intent);
        idle();
        ((EditText) choose.findViewById(R.id.search)).setText("路");
        idle();
        RecyclerView rows = choose.findViewById(R.id.recyclerView);
        List<String> expected = nearest("路");
        // The first page of the search holds the 20 nearest matches.
        assertEquals(expected.subList(0, 20), titles(rows));
        ((SmartRefreshLayout) choose.findViewById(R.id.refreshLayout)).autoLoadMore();
        idle();
        // After loading more, the list holds every match nearest first.
        assertEquals(expected, titles(rows));

        tap(rows, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        Intent chosen = shadowOf(choose).getResultIntent();
        // Tapping row 0 returns that place as a PoiItem under KEY_POI.
        assertEquals(expected.get(0), chosen.<PoiItem>getParcelableExtra(ChooseLocationActivity.KEY_POI).getTitle());
        shadowOf(note).receiveResult(open.intent, Activity.RESULT_OK, chosen);
        // With a place chosen, its title shows and both the hint and the quick row are hidden.
        assertPlace(note, expected.get(0), View.GONE);

        open = tapLocation(note);
        choose = flutter.open(ChooseLocationActivity.class, open.intent);
        // The no-location row also returns RESULT_OK; it clears the title and shows the hint and
        // quick row again.
        choose.findViewById(R.id.no_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        shadowOf(note).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertPlace(note, "", View.VISIBLE);
    }

    @Test
    public void theQuickRowListsTheTenNearestPlacesAndMore() {
        PublishActivity note = openNote();
        // The quick row is the recyclerView inside the note's fragment_container.
        RecyclerView row = note.findViewById(R.id.fragment_container).findViewById(R.id.recyclerView);
        // Every title contains the empty keyword, so the quick row holds the ten nearest places
        // overall, followed by a more row at index 10.
        List<String> expected = new ArrayList<>(nearest("").subList(0, 10));
        expected.add("更多");
        assertEquals(expected, titles(row));

        // Tapping the more row starts the full chooser, while tapping a place row sets it on the
        // note directly.
        tap(row, 10);
        assertEquals(ChooseLocationActivity.class.getName(),
                shadowOf(note).getNextStartedActivity().getComponent().getClassName());
        tap(row, 0);
        assertPlace(note, expected.get(0), View.GONE);
    }

    @Test
    public void searchPoiAnswersFlutterNearestFirstOrMinusOneOnFailure() {
        // Arguments go as key and value pairs; page 1 is the first page.
        flutter.call("searchPoi", "keyWord", "面", "cityName", "", "pageSize", 20, "pageNum", 1);
        FlutterSide.waitFor(() -> flutter.answers.size() == 1);
        Map<?, ?> answer = (Map<?, ?>) flutter.answers.get(0);
        assertEquals(0, answer.get("code"));
        List<Map<?, ?>> list = (List<Map<?, ?>>) answer.get("list");
        assertEquals(nearest("面"), list.stream().map(m -> m.get("title")).collect(Collectors.toList()));
        List<Object> distances = list.stream().map(m -> m.get("distance")).collect(Collectors.toList());
        // Distances must already be ascending, which a sorted copy checks.
        assertEquals(distances.stream().sorted().collect(Collectors.toList()), distances);

        // Page 0 makes the search fail: the answer has code -1 and a list key that is present but
        // null.
        flutter.call("searchPoi", "keyWord", "面", "cityName", "", "pageSize", 20, "pageNum", 0);
        FlutterSide.waitFor(() -> flutter.answers.size() == 2);
        answer = (Map<?, ?>) flutter.answers.get(1);
        assertEquals(-1, answer.get("code"));
        assertEquals(true, answer.containsKey("list"));
        assertNull(answer.get("list"));
    }

    private PublishActivity openNote() {
        Intent intent = new Intent(app, PublishActivity.class).putExtra("note_type", "Picture");
        PublishActivity note = flutter.open(PublishActivity.class, intent);
        idle();
        return note;
    }

    private static ShadowActivity.IntentForResult tapLocation(PublishActivity note) {
        // Tapping the location row starts the chooser for a result; the intent is kept so
        // receiveResult can match it.
        note.findViewById(R.id.tv_location).performClick();
        return shadowOf(note).getNextStartedActivityForResult();
    }

    /**
     * The same expected visibility is checked on the hint and on the quick row container, since
     * they show and hide together.
     */
    private static void assertPlace(Activity note, String title, int hint) {
        assertEquals(title, ((TextView) note.findViewById(R.id.tv_location)).getText().toString());
        assertEquals(hint, note.findViewById(R.id.tv_hint_location).getVisibility());
        assertEquals(hint, note.findViewById(R.id.fragment_container).getVisibility());
    }

    /** Runs the main looper for a while of fake time: searches, refresh animations and layout. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void tap(RecyclerView rv, int position) {
        // Scrolling and idling first makes sure a view holder exists at the position; the second
        // idle lets the tap's work run.
        rv.scrollToPosition(position);
        idle();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Every row's shown title, bound as the list binds it. */
    private static List<String> titles(RecyclerView rv) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for each position, so rows off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.tv_title);
            // A row without tv_title, such as the more row, is itself the TextView holding its
            // text.
            titles.add((title != null ? title : (TextView) holder.itemView).getText().toString());
        }
        return titles;
    }

    /** Titles of the data file's places within 3 km with the keyword in title or address, nearest first. */
    private List<String> nearest(String keyword) {
        JsonObject[] places = new Gson().fromJson(new InputStreamReader(
                getClass().getResourceAsStream("/amap_places.json"), StandardCharsets.UTF_8), JsonObject[].class);
        // The keyword is looked for in the title joined with the snippet, distance is capped at
        // 3000 m, and the sort is stable, so places at equal whole-metre distance keep their file
        // order.
        return Arrays.stream(places)
                .filter(p -> (p.get("title").getAsString() + p.get("snippet").getAsString()).contains(keyword))
                .filter(p -> metres(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()) <= 3000)
                .sorted(Comparator.comparingLong(p -> metres(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble())))
                .map(p -> p.get("title").getAsString()).collect(Collectors.toList());
    }

    /** Great-circle distance from the device's position, in whole metres. */
    private static long metres(double lat, double lon) {
        // Haversine formula on a sphere of radius 6371000 m; a point 0.01 degree north of LAT
        // comes out at 1112 m.
        double a = Math.pow(Math.sin(Math.toRadians(lat - LAT) / 2), 2) + Math.cos(Math.toRadians(LAT))
                * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(Math.toRadians(lon - LON) / 2), 2);
        return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
